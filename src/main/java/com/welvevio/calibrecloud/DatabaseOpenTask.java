package com.welvevio.calibrecloud;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * Async task that opens the downloaded metadata database and then reloads the
 * book list.
 */
final class DatabaseOpenTask extends AsyncTask<File, Void, Boolean> {
	private MainActivity activity;

	DatabaseOpenTask(final MainActivity activity) {
		super();
		this.activity = activity;
	}

	private Boolean openDatabase(final File... databases) {
		boolean failed = false;
		try {

			final File dbFile = databases[0];
			activity.cloudManager.getActiveService().getDatabase().openFile(dbFile);
		} catch (Exception e) {
			Log.e("ILCC",
					"Failed to open database", e);
			failed = true;
		}

		return !failed;
	}

	@Override
	protected final Boolean doInBackground(final File... params) {
		return openDatabase(params);
	}

	@Override
	protected final void onPostExecute(final Boolean result) {

		if (result) {
			super.onPostExecute(result);
			activity.bookListFragment.loadBooks(true);
		}
		// Hidden on failure too, so the screen leaves its loading state.
		activity.setProgressBarIndeterminateVisibility(false);
	}
}
