/*
 * Copies a file from a BoxService stream into the app's private storage on a background thread,
 * then reports the outcome on the UI thread. download writes 1 KB chunks until the end of the
 * stream. onPostExecute then calls onSuccess with the file name and a null revision, or onError
 * with the message.
 */
package com.welvevio.calibrecloud.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

final class FileDownloadTask
extends AsyncTask<Void, Long, String>
{
	private Context context;
	private BoxService account;
	private String fileName;
	private String path;
	private DownloadCallback callback;

	public FileDownloadTask(BoxService account, String path, String fileName,
			DownloadCallback callback, Context context)
	{
		this.account = account;
		this.path = path;
		this.fileName = fileName;
		this.callback = callback;
		this.context = context;
	}
	
	private String download()
	{
		String result;
		// If openStream returns null, the buffered wrapper fails on its first read, and that
		// failure lands in the catch like any other error.
		try (FileOutputStream out = this.context.openFileOutput(this.fileName, Context.MODE_PRIVATE);
			InputStream in = new BufferedInputStream(this.account.openStream(this.path)))
		{
			byte[] buffer = new byte[1024];
			int len = 0;
			// read returns -1 only at the end of the stream, so every chunk read before that is
			// written out in full.
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
			result = null;
		}
		catch (Exception ex )
		{
			// The exception message, or the exception itself when it has none, becomes the result;
			// null means success to onPostExecute.
			result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		}
		
		return result;
	}

	@Override
	protected final String doInBackground(Void... params)
	{
		return download();
	}

	@Override
	protected final void onPostExecute(String result)
	{
		super.onPostExecute(result);
		if (result == null) {
			this.callback.onSuccess(this.fileName, null);
		} else {
			this.callback.onError(result);
			Log.e("ILCC", "Failed to get file " + this.path + ": " + result);
		}
	}
}
