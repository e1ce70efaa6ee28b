package com.welvevio.calibrecloud;

import android.content.Context;

import com.welvevio.util.AppUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BackgroundSyncRunnable implements Runnable {
	// Filled by run() on its own thread while supportsFormat reads it on the UI thread.
	private Map<ReaderApp, Boolean> availability = new ConcurrentHashMap<ReaderApp, Boolean>();
	private Context context;

	public BackgroundSyncRunnable(final Context ctx) {
		this.context = ctx;
	}

	// A reader without a directory needs no directory check
	private static boolean isExistingDirectory(final File directory) {
		boolean result = true;

		if (directory != null) {
			try {
				if (!directory.exists() || !directory.isDirectory()) {
					result = false;
				}
			} catch (Exception e) {
				result = false;
			}
		}

		return result;
	}

	public final boolean supportsFormat(final ReaderApp reader,
			final String extension) {
		boolean result = false;
		String cappedExt = extension.toUpperCase();

		// A reader that run() has not reached yet counts as unavailable.
		if (Boolean.TRUE.equals(availability.get(reader))) {
			for (String supportedExt : reader.getExtensions()) {
				if (supportedExt.equals(cappedExt)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	@Override
	public final void run() {
		for (ReaderApp reader : ReaderApp.getAll()) {
			boolean accessible = AppUtils.isPackageInstalled(
					reader.getPackageName(), context)
					&& isExistingDirectory(reader.getDirectory());
			availability.put(reader, accessible);
		}
	}
}
