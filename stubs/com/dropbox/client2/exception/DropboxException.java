// Stand-in for the Dropbox SDK v1 DropboxException: the checked failure of every stand-in API call.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) { super(message); }
}
