// Stand-in for the Box Java SDK v2 BoxFolderRequestObject: the limit and offset of a folder items page.
package com.box.boxjavalibv2.requests.requestobjects;

public class BoxFolderRequestObject extends BoxDefaultRequestObject {
	private final int limit, offset;

	private BoxFolderRequestObject(int limit, int offset) {
		this.limit = limit;
		this.offset = offset;
	}

	public static BoxFolderRequestObject getFolderItemsRequestObject(int limit, int offset) {
		return new BoxFolderRequestObject(limit, offset);
	}

	public int getLimit() { return limit; }

	public int getOffset() { return offset; }
}
