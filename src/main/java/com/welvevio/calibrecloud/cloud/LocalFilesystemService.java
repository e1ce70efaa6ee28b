/*
 * Treats device storage as an always-linked account. Authentication calls succeed at once, paths
 * are absolute file paths, and listing, lookup and streaming go straight to java.io.File.
 * Downloads run through DownloadTask on the thread pool, and the DownloadLocalFiles preference
 * drives requiresDownload.
 */
package com.welvevio.calibrecloud.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvevio.calibrecloud.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalFilesystemService extends CloudService
{
	public LocalFilesystemService(JSONObject json, Context context, CloudServiceManager listener)
	throws JSONException
	{
		super(json, context, listener);
	}

	/**
	 * The revision is the length and the modification time joined by a colon, for example
	 * 2048:1234, so it changes whenever either one changes.
	 */
	private static CloudFile toCloudFile(File file)
	{
		CloudFile cloudfile = new CloudFile();
		cloudfile.setRevision((new StringBuilder())
				.append(file.length()).append(":")
				.append(file.lastModified()).toString());
		cloudfile.setDirectory(file.isDirectory());
		cloudfile.setSize(file.length());
		cloudfile.setPath(file.getAbsolutePath());
		return cloudfile;
	}

	@Override
	public final CloudType getType()
	{
		return CloudType.Filesystem;
	}

	@Override
	public final InputStream openStream(String path)
	{
		FileInputStream fileinputstream;
		try
		{
			// A missing file is logged at info level and null is returned; the caller must close
			// any stream it gets.
			fileinputstream = new FileInputStream(new File(path));
		}
		catch (FileNotFoundException filenotfoundexception)
		{
			Log.i("ILCC", (new StringBuilder()).append("Failed to open file ").append(path).toString(), filenotfoundexception);
			fileinputstream = null;
		}
		return fileinputstream;
	}

	/**
	 * Uses the thread pool executor, so several local copies can run in parallel instead of
	 * queuing behind other tasks.
	 */
	@Override
	public final void downloadFile(String remotePath, String localName, DownloadCallback callback)
	{
		(new DownloadTask(this, remotePath, localName, callback))
		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	@Override
	public final boolean onAuthResult(int requestCode, int resultCode, Intent data)
	{
		// Local storage has no sign-in, so every authentication step reports success.
		return true;
	}

	@Override
	public final boolean startAuthentication(Activity activity)
	{
		return true;
	}

	@Override
	public final List<CloudFile> listFiles(String path)
	{
		File files[];
		ArrayList arraylist;
		files = (new File(path)).listFiles();
		arraylist = new ArrayList();
		// Not a readable directory: nothing to list.
		if (files == null)
			return arraylist;
		File file;
		for (Iterator iterator = Arrays.asList(files).iterator(); iterator.hasNext();)
		{
			file = (File)iterator.next();
			// Hidden dot-files and dot-folders are skipped.
			if (file.getName().startsWith("."))
				continue;
			CloudFile cloudfile = toCloudFile(file);
			arraylist.add(cloudfile);
		}

		// The second sort orders by full absolute path, ignoring case. Because Collections.sort is
		// stable, the name order from the first sort only breaks ties.
		Collections.sort(arraylist, new FileNameComparator());
		Collections.sort(arraylist);
		return arraylist;
	}

	@Override
	public final boolean isLinked()
	{
		return true;
	}

	@Override
	public final CloudFile getFile(String path)
	{
		File file = new File(path);
		CloudFile cloudfile;
		if (file.exists())
			cloudfile = toCloudFile(file);
		else
			cloudfile = null;
		return cloudfile;
	}

	@Override
	public final boolean finishAuthentication()
	{
		return true;
	}

	@Override
	public final String getDisplayName()
	{
		return getContext().getString(R.string.local_filesystem);
	}

	@Override
	public final boolean fileExists(String path)
	{
		return new File(path).exists();
	}

	@Override
	public final String getRootPath()
	{
		// Browsing starts at primary external storage instead of the / root that other services
		// use.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	@Override
	public final boolean requiresDownload()
	{
		// A download is required unless the DownloadLocalFiles preference is on. The preference
		// defaults to off, so by default this returns true.
		return !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("DownloadLocalFiles", false);
	}
}
