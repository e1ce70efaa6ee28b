package com.welvevio.calibrecloud;

import android.content.Context;

import com.welvevio.util.AppUtils;

import java.io.File;
import java.util.HashMap;

public final class BackgroundSyncRunnable implements Runnable {
	private HashMap<ReaderApp, Boolean> availability = new HashMap<ReaderApp, Boolean>();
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

		if (availability.get(reader)) {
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
