/*
 * Decides in the background whether a chosen folder is a calibre library, which it recognises by a
 * metadata.db file. The path itself qualifies unless it is the root. Otherwise its subfolders are
 * collected into the activity's folder list, and when subdirectory scanning is on, each subfolder
 * whose name contains "calibre" is probed for metadata.db. The result goes to onScanResult as a
 * library path, or as null so that the collected folders are offered.
 */
package com.welvevio.calibrecloud.folder;

import android.os.AsyncTask;
import android.util.Log;

import com.welvevio.calibrecloud.cloud.CloudFile;
import com.welvevio.calibrecloud.cloud.CloudService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class GuessDirectoryTask extends AsyncTask<String, Void, String> {
	private FolderListActivity activity;

	public GuessDirectoryTask(final FolderListActivity activity,
			boolean scanSubdirectories) {
		this.activity = activity;
		this.scanSubdirectories = scanSubdirectories;
	}

	private boolean scanSubdirectories = true;

	private String guessCalibreDirectory(String... params) {
		String path = null;
		// Replaced on every scan so only the current path's subfolders are offered.
		activity.folders = new ArrayList<CharSequence>();
		if (params.length > 0) {
			path = params[0];
			try {
				ArrayList<CloudFile> candidates = new ArrayList<CloudFile>();
				ArrayList<CloudFile> directories = new ArrayList<CloudFile>();
				final CloudService cloudService = activity.cloudManager
						.getActiveService();
				// The root is never accepted as a library, even when it holds metadata.db.
				if (!activity.rootPath.equals(path) && cloudService
						.fileExists(path + File.separator + "metadata.db")) {
					return path;
				}

				List<CloudFile> items = cloudService.listFiles(path);
				for (CloudFile item : items) {
					// The name match ignores case, so "My Calibre Library" qualifies.
					if (scanSubdirectories && (item.isDirectory())
							&& (new File(item.getPath())).getName()
									.toLowerCase().contains("calibre")) {
						candidates.add(item);
					}

					if (item.isDirectory()) {
						activity.folders.add(item.getPath());
					} else if (!activity.rootPath.equals(path)
							&& new File(item.getPath()).getName().toLowerCase()
									.equals("metadata.db")) {
						return path;
					}
				}
				for (CloudFile candidate : candidates) {
					// A failed probe only skips that candidate.
					try {
						if (cloudService.fileExists(
								candidate.getPath() + File.separator + "metadata.db"))
							directories.add(candidate);
					} catch (Exception e) {
					}
				}
				// Exactly one match is chosen automatically; none or several give null and leave
				// the choice to the user.
				if (directories.size() == 1) {
					path = directories.get(0).getPath();
				} else
					path = null;
			} catch (Exception e) {
				// Any failure, including a null listing, yields null, so the folder list is shown.
				path = null;
				Log.e("ILCC", "Failed to guess a directory path", e);
			}
		}
		return path;
	}

	@Override
	protected final String doInBackground(String... params) {
		return guessCalibreDirectory(params);
	}

	@Override
	protected final void onPostExecute(String path) {
		super.onPostExecute(path);
		// Results arriving after the activity has finished are dropped.
		if (!activity.finished) {
			activity.onScanResult(path);
		}
	}
}
