// Stand-in for the Box Java SDK v2 AuthFatalFailureException: authentication has failed for good.
package com.box.boxjavalibv2.exceptions;

public class AuthFatalFailureException extends Exception {
	public AuthFatalFailureException(String message) { super(message); }
}
