// Stand-in for the Box Java SDK v2 BoxDefaultRequestObject: the stand-in always returns every field.
package com.box.boxjavalibv2.requests.requestobjects;

public class BoxDefaultRequestObject {
	public void addField(String field) {}
}
