/*
 * Off the UI thread, keeps the books whose title or author sort contains the filter, ignoring
 * case, and also matches tags when the "SearchIncludesTags" preference is on. It then sorts with
 * BookComparator and builds a SectionIndex. On the UI thread, it installs the list and both
 * section arrays into the adapter under the adapter's lock and notifies observers.
 */
package com.welvevio.calibrecloud;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvevio.calibrecloud.field.Book;

import java.util.ArrayList;
import java.util.Collections;

/**
 * <p>
 * Asynchronously sorts and filters a List of Books before indexing sections
 * <p>
 * 
 */
final class SortAndFilterTask extends AsyncTask<ArrayList<Book>, Void, SectionIndex> {

	private BookListAdapter adapter;

	SortAndFilterTask(BookListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected SectionIndex doInBackground(ArrayList<Book>... params) {

		// With no filter this is the passed list itself, so the adapter's books are sorted in
		// place.
		ArrayList<Book> source = params[0];

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(adapter.context);
		
		boolean searchIncludesTags = prefs.getBoolean("SearchIncludesTags", false);

		// A null filter keeps every book; an empty one also keeps all, since every string contains
		// the empty string.
		if (adapter.filter != null && source != null) {
			Log.d("ILCC",
					"Filter is " + adapter.filter);
			ArrayList<Book> filtered = new ArrayList<Book>();
			
			for (Book book : source) {
				String lowerFilter = adapter.filter.toLowerCase();
				boolean isOk = ((book.getTitle() != null && book.getTitle()
						.toLowerCase().contains(lowerFilter)))
						|| (book.getAuthorSort() != null && book
								.getAuthorSort().toLowerCase()
								.contains(lowerFilter));
				if (searchIncludesTags) {
					isOk = isOk || (book.getTags() != null && book.getTags().toLowerCase().contains(lowerFilter));
				}
				
				if (isOk) {
					filtered.add(book);
				}
			}
			
			source = filtered;
		}
		
		if (source != null) {
			Collections.sort(source, new BookComparator(adapter));
		}

		return new SectionIndex(adapter, source);
	}

	@Override
	protected void onPostExecute(SectionIndex result) {
		super.onPostExecute(result);
		if (result != null) {
			// This is the same lock that setBooks holds.
			synchronized (adapter) {
				adapter.filteredBooks = result.getBooks();
				adapter.sectionTitles = result.getSectionTitles();
				adapter.sectionPositions = result.getSectionPositions();

				adapter.notifyDataSetChanged();
			}
		}
	}

}
