/*
 * Loads every book from the active service's database off the UI thread. The database hands over
 * batches through onItems, and publishProgress moves each batch to the UI thread. There it is
 * appended to a running list, which is handed to the adapter. When the task ends, it clears the
 * fragment's loadTask so another load may start.
 */
package com.welvevio.calibrecloud;

import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.AsyncTask;
import android.util.Log;

import com.welvevio.calibrecloud.field.Book;
import com.welvevio.calibrecloud.field.CalibreDatabase;
import com.welvevio.calibrecloud.field.CalibreDbException;
import com.welvevio.calibrecloud.field.ItemsListener;

import java.io.File;
import java.util.ArrayList;

final class LoadBooksTask extends AsyncTask<Void, ArrayList<Book>, Void> implements ItemsListener {

	private BookListFragment fragment;

	LoadBooksTask(BookListFragment fragment) {
		this.fragment = fragment;

	}

	/**
	 * Touched only on the UI thread, in onPreExecute and onProgressUpdate.
	 */
	private ArrayList<Book> loadedBooks;

	@Override
	protected Void doInBackground(Void... params) {

		return loadDatabase();
		
	}
	
	private Void loadDatabase() {		
		try {
			CalibreDatabase db = fragment.cloudLibrary.getActiveService().getDatabase();
			
			if (!db.isOpen()) {				
				db.open();
			}
			
			// Books load only if the database is open after the attempt to open it.
			if (db.isOpen()) {
				db.loadAllBooks(this);
			}

		} catch (CalibreDbException dbl) {
			Log.e("ILCC", "Failed to open database", dbl);
		} catch (SQLiteDatabaseCorruptException sde) {
			Log.e("ILCC", "SQL Lite Database corrupt", sde);
			
			// Delete broken database
			try {
				File liveDb = new File(fragment.cloudLibrary.getActiveService().getLiveDbName());
				liveDb.delete();
			} catch (Exception e) {}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		fragment.loadTask = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		loadedBooks = new ArrayList<Book>();
	}

	@Override
	protected void onProgressUpdate(ArrayList<Book>... values) {
		super.onProgressUpdate(values);

		for (ArrayList<Book> v : values) {
			loadedBooks.addAll(v);
			// setBooks copies the list, so each batch re-sorts a snapshot while this list keeps
			// growing.
			fragment.adapter.setBooks(this.loadedBooks);
		}
	}

	@Override
	public void onItems(ArrayList<Book> books) {	
		// Called on the background thread; the batch reaches the adapter on the UI thread.
		publishProgress(books);
	}

}
