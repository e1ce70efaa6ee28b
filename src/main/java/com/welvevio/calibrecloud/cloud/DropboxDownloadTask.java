/*
 * Downloads one Dropbox file into the app's private storage on a background thread and reports
 * back on the UI thread. download returns null on success, after recording the revision from the
 * response metadata, or an error text on failure. onPostExecute turns that into onSuccess with the
 * file name and revision, or into onError.
 */
package com.welvevio.calibrecloud.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.FileOutputStream;

final class DropboxDownloadTask
extends AsyncTask<Void, Long, String>
{
	private Context context;
	private DownloadCallback callback;
	private String fileName;
	private String path;
	private DropboxService service;
	private String revision;

	public DropboxDownloadTask(DropboxService service, String path, String fileName, DownloadCallback callback, Context context)
	{
		this.service = service;
		this.path = path;
		this.fileName = fileName;
		this.callback = callback;
		this.context = context;
	}
	
	private String download()
	{
		String result = null;
		// MODE_PRIVATE replaces any existing file of the same name, and try-with-resources closes
		// the stream even when getFile throws.
		try (FileOutputStream out = this.context.openFileOutput(this.fileName, Context.MODE_PRIVATE))
		{
			DropboxAPI.DropboxFileInfo info = this.service.getApi().getFile(this.path, null, out, null);
			this.revision = info.getMetadata().rev;
			Log.d("ILCC", "Download complete at " + this.fileName);
		}
		catch (DropboxServerException e) {
			// Server errors report their reason text rather than the exception message.
			result = e.reason;
		}
		catch (Exception ex ) {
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
			this.callback.onSuccess(this.fileName, this.revision);
		} else {
			this.callback.onError(result);
			Log.e("ILCC", "Failed to get file " + this.path + ": " + result);
		}
	}
}
