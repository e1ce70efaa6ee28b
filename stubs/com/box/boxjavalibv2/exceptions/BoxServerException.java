// Stand-in for the Box Java SDK v2 BoxServerException: the server refused a request, e.g. 404 for a missing id.
package com.box.boxjavalibv2.exceptions;

public class BoxServerException extends Exception {
	public BoxServerException(String message) { super(message); }
}
