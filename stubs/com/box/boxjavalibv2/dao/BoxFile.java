// Stand-in for the Box Java SDK v2 BoxFile: a file item with its size and etag.
package com.box.boxjavalibv2.dao;

import java.util.Map;

public class BoxFile extends BoxTypedObject {
	public BoxFile(Map<String, Object> values) { super(values); }

	public Double getSize() { return (Double) getValue("size"); }

	public String getEtag() { return (String) getValue("etag"); }
}
