// Stand-in for the Box REST client v2 BoxRestException: a request could not be carried out.
package com.box.restclientv2.exceptions;

public class BoxRestException extends Exception {
	public BoxRestException(String message) { super(message); }
}
