/*
 * Loads one book by id on a background thread through the fragment's cloud source. On the UI
 * thread it binds the book to the fragment and starts a BookMetadataTask, so the fragment's
 * cloudSource must be set before execute.
 */
package com.welvevio.calibrecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.welvevio.calibrecloud.cloud.CloudService;
import com.welvevio.calibrecloud.field.Book;

/**
 * Loads a book from the active cloud service's database and binds it to the fragment.
 */
final class BookLoadTask extends AsyncTask<Integer,Object,Object>
{
	@Override
	protected Object doInBackground(Integer[] args)
	{
		CloudService cloud = fragment.cloudSource.getActiveService();

		return cloud.getDatabase().getBook(args[0]);
	}

	@Override
	protected void onPostExecute(Object bookObj)
	{
        super.onPostExecute(bookObj);

        // A null result from getBook leaves the fragment's views as they were.
        if (bookObj != null)
        {
        	Book book = (Book)bookObj;

        	Log.d("ILCC", "context is " + fragment.context);
        	fragment.bindBook(book);
        	new BookMetadataTask(fragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, book);
        }
    }

	private BookDetailFragment fragment = null;

	BookLoadTask(BookDetailFragment fragment)
	{
		this.fragment = fragment;
	}
}
