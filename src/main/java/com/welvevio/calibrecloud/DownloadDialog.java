/*
 * Brings one format of a book into a target file. If the file is already in place, it goes
 * straight to the listener; otherwise a cancellable horizontal progress dialog is shown while a
 * DownloadTask runs. Cancelling, the Cancel button and any dismissal all set the shared cancelled
 * flag. Construction only prepares the dialog, and startDownload decides which path to take.
 */
package com.welvevio.calibrecloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welvevio.calibrecloud.cloud.CloudService;
import com.welvevio.calibrecloud.cloud.CloudServiceManager;
import com.welvevio.calibrecloud.field.Book;
import com.welvevio.calibrecloud.field.SyncState;

import java.io.File;

import org.jsonio.BookFile;

public final class DownloadDialog implements DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	Book book;
	BookFile format;
	CloudServiceManager cloudLibrary;
	ProgressDialog progressDialog;

	boolean cancelled = false;

	File targetFile = null;

	DownloadListener callback;

	public DownloadDialog(Context context, CloudServiceManager cloudLibrary,
			Book book, BookFile format, DownloadListener callback,
			File targetFile) {

		this.book = book;
		this.format = format;
		this.cloudLibrary = cloudLibrary;
		this.callback = callback;
		this.targetFile = targetFile;

		progressDialog = new ProgressDialog(context);

		progressDialog.setTitle(context.getString(R.string.downloading));
		progressDialog.setMessage(book.getTitle());
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				context.getString(R.string.cancel), this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum is the size in whole KiB, truncated: 3,500,000 bytes gives 3417.
		progressDialog.setMax((int) (format.getSize() / 1024));
		progressDialog.setProgress(0);
		progressDialog.setOnCancelListener(this);
		progressDialog.setOnDismissListener(this);

	}

	public void startDownload() {

		CloudService activeService = this.cloudLibrary.getActiveService();

		// Two shortcuts skip downloading: the target is already the path the service uses for this
		// book and format, or the format is CLEAN and cached at exactly the target path.
		if (activeService.requiresDownload()
				&& this.targetFile.getAbsolutePath().equals(
						activeService.getFilePath(book, format))) {
			// File already at the service's path - use directly
			callback.onDownloaded(book, format, this.targetFile);
		} else if (format.getStatus() == SyncState.CLEAN
				&& format.getCachePath() != null
				&& format.getCachePath().equals(this.targetFile.getAbsolutePath())) {
			// Direct cache path - use file
			callback.onDownloaded(book, format, this.targetFile);
		} else {
			// Otherwise download the file
			progressDialog.show();
			new DownloadTask(this).execute();
		}

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.cancelled = true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancelling the dialog fires onCancel and then onDismiss, and both set the flag.
		progressDialog.cancel();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		this.cancelled = true;
	}

}
