/*
 * Starts a download of one ebook format when its thumbnail is clicked. It first records the
 * download in the database and marks the format CLEAN with its target path at once, so the
 * overflow icon turns green. It then hands the remote path, file name and notification messages to
 * DownloadService.
 */
package com.welvevio.calibrecloud;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.a.Utils;
import android.view.View;

import com.welvevio.calibrecloud.field.SyncState;

import org.jsonio.BookFile;

import java.io.File;

/**
 * Listens for clicks on ebook download buttons.
 */
final class DownloadClickListener implements View.OnClickListener
{
	private BookDetailFragment fragment;
	private BookFile ebook;

	public DownloadClickListener(BookDetailFragment fragment, BookFile ebook)
	{
		this.fragment = fragment;
		this.ebook = ebook;
	}

	@Override
	public final void onClick(View view)
	{
		String remotePath = fragment.cloudSource.getActiveService().getFilePath(fragment.book, ebook);
		File outputPath = new File(Utils.getDownloadFolder(PreferenceManager.getDefaultSharedPreferences(fragment.getActivity())), ebook.getSafeName());
		// The returned id travels to the service as update_downloaded_id; output_path carries only
		// the file name, while the database keeps the full path under the download folder.
		long downloadId = fragment.downloadManager.insertDownload(outputPath.getAbsolutePath(), ebook.getMetadata(), fragment.book, ebook);

		ebook.setStatus(SyncState.CLEAN);
		ebook.setCachePath(outputPath.getAbsolutePath());
		fragment.updateOverflowIcons();

		Intent intent = new Intent(fragment.getActivity(), DownloadService.class);

		intent.putExtra("path", remotePath);
		intent.putExtra("output_path", ebook.getSafeName());
		intent.putExtra("message", fragment.getString(R.string.downloading) + " " + fragment.book.getTitle());
		intent.putExtra("complete_message", fragment.getString(R.string.download_complete) + ": " + fragment.book.getTitle());
		intent.putExtra("db_size", ebook.getSize());
		intent.putExtra("update_downloaded_id", downloadId);

		fragment.getActivity().startService(intent);
	}
}
