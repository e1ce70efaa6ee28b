/*
 * Matches each format of a book against the download records stored for its id, copying the cache
 * path and sync status of a match onto the BookFile, then refreshes the fragment's overflow icons
 * on the UI thread. Both callers pass the book the fragment holds, so the icons read the same
 * BookFile objects changed here.
 */
package com.welvevio.calibrecloud;

import android.os.AsyncTask;

import com.welvevio.calibrecloud.field.Book;
import com.welvevio.calibrecloud.field.DownloadsDbHelper;
import com.welvevio.calibrecloud.field.SyncState;
import com.library.local.model.DownloadEntry;

import org.jsonio.BookFile;

import java.util.ArrayList;

/**
 * An asynchronous task that synchronizes metadata on the book.
 */
final class BookMetadataTask extends AsyncTask<Book,Object,Object>
{
	@Override
	protected Object doInBackground(Book[] args)
	{
		Book book = args[0];
		DownloadsDbHelper db = new DownloadsDbHelper(fragment.getActivity());
		ArrayList<DownloadEntry> downloads = db.getDownloads(book.getBookId());

		for (BookFile ebook : book.getFormats())
		{
			for (DownloadEntry download : downloads)
			{
				if (ebook.getSafeName().equals(download.getName()))
				{
					ebook.setCachePath(download.getPath());
					ebook.setStatus(download.getStatus());

					// A CLEAN record ends the search for this format; otherwise a later record
					// with the same name may overwrite the path and status.
					if (ebook.getStatus() == SyncState.CLEAN)
					{
						break;
					}
				}
			}
		}

		return book;
	}

	@Override
	protected void onPostExecute(Object bookObj)
	{
		super.onPostExecute(bookObj);

		fragment.updateOverflowIcons();
	}

	private BookDetailFragment fragment = null;

	BookMetadataTask(BookDetailFragment fragment)
	{
		this.fragment = fragment;
	}
}
