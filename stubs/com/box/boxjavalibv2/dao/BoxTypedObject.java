// Stand-in for the Box Java SDK v2 BoxTypedObject: an item's id, type ("file"/"folder") and field values.
package com.box.boxjavalibv2.dao;

import java.util.Map;

public class BoxTypedObject {
	private final Map<String, Object> values;

	public BoxTypedObject(Map<String, Object> values) { this.values = values; }

	public Object getValue(String key) { return values.get(key); }

	public String getId() { return (String) getValue("id"); }

	public String getType() { return (String) getValue("type"); }
}
