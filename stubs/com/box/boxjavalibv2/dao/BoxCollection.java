// Stand-in for the Box Java SDK v2 BoxCollection: one page of a folder's items.
package com.box.boxjavalibv2.dao;

import java.util.List;

public class BoxCollection {
	private final List<BoxTypedObject> entries;

	public BoxCollection(List<BoxTypedObject> entries) { this.entries = entries; }

	public List<BoxTypedObject> getEntries() { return entries; }
}
