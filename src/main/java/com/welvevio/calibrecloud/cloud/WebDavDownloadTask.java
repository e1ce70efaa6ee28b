/*
 * Copies one remote file into the app's private file storage on a background thread, then reports
 * the outcome on the main thread. doInBackground returns null on success or an error text on
 * failure. onPostExecute uses that value to call either onSuccess with the local name or onError
 * with the text. owner supplies the remote stream and context supplies the output file.
 */
package com.welvevio.calibrecloud.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

final class WebDavDownloadTask extends AsyncTask<Void, Void, String> {

	private WebDavCloud owner;
	private String remotePath;
	private String localName;
	private DownloadCallback callback;
	private Context context;

	public WebDavDownloadTask(final WebDavCloud owner, final String remotePath,
			final String localName, final DownloadCallback callback,
			final Context context) {
		this.owner = owner;
		this.remotePath = remotePath;
		this.localName = localName;
		this.callback = callback;
		this.context = context;
	}

	/**
	 * Try-with-resources closes both streams even when the copy fails. MODE_PRIVATE replaces any
	 * earlier file with the same local name.
	 */
	private String download() {
		try (FileOutputStream output = context.openFileOutput(localName,
					Context.MODE_PRIVATE);
				InputStream input = new BufferedInputStream(owner.openStream(remotePath))) {

			final byte buffer[] = new byte[1024];
			int read = -1;
			// read returns -1 at the end of the stream, which ends the loop, and only the count
			// actually read is written.
			while ((read = input.read(buffer)) >= 0)
				output.write(buffer, 0, read);
		} catch (Exception e) {
			// Any exception, including failing to open either stream, becomes the error text. An
			// exception without a message falls back to toString, so a failure never returns null,
			// which would read as success.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
		return null;
	}

	@Override
	protected final String doInBackground(final Void... params) {
		return download();
	}

	@Override
	protected final void onPostExecute(final String errorMessage) {
		super.onPostExecute(errorMessage);
		// A null value means download finished without an exception, so the stored local name is
		// reported as the result.
		if (errorMessage == null)
			callback.onSuccess(localName, null);
		else {
			callback.onError(errorMessage);
			Log.e("ILCC",
					"Failed to get file " + remotePath + ": " + errorMessage);
		}
	}

}
