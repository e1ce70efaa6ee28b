/*
 * Base class for one storage account. Subclasses supply listing, lookup, streaming, downloading
 * and linking, while this class holds the per-account settings they share. The constructor
 * restores id, path, live database name and revision from JSON, and toJson writes them back
 * together with the type, so the two must stay in step. The account's Calibre database is opened
 * lazily from the live database file name and then reused.
 */
package com.welvevio.calibrecloud.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welvevio.calibrecloud.field.Book;
import com.welvevio.calibrecloud.field.CalibreDatabase;

import org.jsonio.BookFile;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CloudService {
	private String accountId = null;
	private CalibreDatabase database = null;
	private CloudServiceManager listener = null;
	private String path;
	private Context context;
	private String liveDbName;
	private String revision;

	/**
	 * With null JSON, every field except context and listener stays null. Otherwise a missing id
	 * throws JSONException, while the optional keys fall back to empty strings.
	 */
	public CloudService(JSONObject json, Context context, CloudServiceManager listener) throws JSONException {
		this.context = context;
		this.listener = listener;
		if(json!=null) {
			accountId = json.getString("id");
			path = json.optString("path");
			liveDbName = json.optString("livedb");
			revision = json.optString("revision");
		}
	}

	public abstract CloudType getType();

	public abstract InputStream openStream(String path);

	/**
	 * Joins the account path and the book file's relative path with the platform separator; for
	 * example, /Calibre and a/b.epub give /Calibre/a/b.epub.
	 */
	public String getFilePath(Book book, BookFile bookfile) {
		return getPath() + File.separator + bookfile.getPath();
	}

	public abstract void downloadFile(String remotePath, String localName, DownloadCallback callback);

	public abstract boolean onAuthResult(int requestCode, int resultCode, Intent data);

	public abstract boolean startAuthentication(Activity activity);

	public abstract List<CloudFile> listFiles(String path);

	public abstract boolean isLinked();

	public abstract CloudFile getFile(String path);

	public abstract boolean finishAuthentication();

	public abstract String getDisplayName();

	public abstract boolean fileExists(String path);

	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("id", accountId);
			// The type is saved as its enum ordinal, so reordering CloudType would change what
			// saved accounts read back as.
			json.put("type", getType().ordinal());
			json.put("path", getPath());
			json.put("revision", revision);
			json.put("livedb", liveDbName);
			return json;

		} catch (JSONException e) {
			Log.e("ILCC", "Failed to convert to json", e);
			return null;
		}
	}

	public final void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public final CalibreDatabase getDatabase() {
		// The lock on this makes concurrent callers share one CalibreDatabase instance instead of
		// each opening the file.
		synchronized (this) {
			if (database == null) {
				database = CalibreDatabase.getInstance(new File(liveDbName));
			}
			return database;
		}
		
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final String getAccountId() {
		return accountId;
	}

	public final void setLiveDbName(String liveDbName) {
		this.liveDbName = liveDbName;
	}

	protected final Context getContext() {
		return context;
	}

	public final void setRevision(String revision) {
		this.revision = revision;
	}

	public final String getPath() {
		// Empty and null both come back as null, so callers only need to test for null.
		return path != null && !"".equals(path) ? path : null;
	}

	public final String getLiveDbName() {
		return liveDbName;
	}

	public void reset() {
	}

	public final CloudServiceManager getListener() {
		return listener;
	}

	public final String getRevision() {
		return revision;
	}

	public String getRootPath() {
		return "/";
	}

	public boolean requiresDownload() {
		return false;
	}
}
