// Stand-in for the Dropbox SDK v1 DropboxServerException: an HTTP-style error code and reason, e.g. 404 for a missing path.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public final int error;
	public final String reason;

	public DropboxServerException(int error, String reason) {
		super(error + " " + reason);
		this.error = error;
		this.reason = reason;
	}
}
