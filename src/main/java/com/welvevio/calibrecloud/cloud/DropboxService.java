/*
 * Provides a Dropbox-backed account built on the Dropbox client library. getApi creates one
 * DropboxAPI lazily from the app key pair and, when saved, the access token pair kept encrypted in
 * default shared preferences; every operation goes through it. Linking calls startAuthentication
 * and then finishAuthentication once the user returns; that call stores the new tokens, or on
 * failure removes the account from its manager. Listings and lookups convert library entries to
 * CloudFile, and downloads run in a DropboxDownloadTask.
 */
package com.welvevio.calibrecloud.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.DropboxInputStream;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;
import com.welvevio.calibrecloud.CalibreCloudApplication;
import com.welvevio.calibrecloud.R;
import com.welvevio.security.SecurePrefs;
import com.welvevio.security.StringUtils;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DropboxService extends CloudService {
	/**
	 * Full-Dropbox access type, passed to every session this class creates.
	 */
	private static final AccessType accessType = AccessType.DROPBOX;
	/**
	 * These are static, so each constructor call replaces the key and secret that any later getApi
	 * uses on every instance.
	 */
	private static String appKey;
	private static String appSecret;
	/**
	 * Created on the first getApi call and kept for the life of this object; the synchronized
	 * getApi guards it.
	 */
	private DropboxAPI<AndroidAuthSession> api;

	public DropboxService(Context context, CloudServiceManager listener) throws JSONException {
		this(null, context, listener);
	}

	public DropboxService(JSONObject json, Context context, CloudServiceManager listener) throws JSONException {
		super(json, context, listener);
		// The build flavour decides which key and secret pair is decoded through
		// StringUtils.decryptXor with the shared key string.
		if(CalibreCloudApplication.isAlternateBuild()) {
			appKey = StringUtils.decryptXor("jNL+gka1cDJM3LZrezF8", "\u0e44\u0e1b\u0e21\u0e35\u0e40\u0e1e\u0e28\u0e2a\u0e31\u0e21\u0e1e\u0e31\u0e19\u0e18\u0e4c\u0e2d\u0e2d\u0e01\u0e44\u0e1b\u0e44\u0e21\u0e48\u0e21\u0e35\u0e2d\u0e30\u0e44\u0e23\u0e17\u0e35\u0e48\u0e08\u0e30\u0e40\u0e2b\u0e47\u0e19\u0e17\u0e35\u0e48\u0e19\u0e35\u0e48\u0e40\u0e1b\u0e47\u0e19 \u0e17\u0e33\u0e44\u0e21\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e04\u0e07\u0e2d\u0e48\u0e32\u0e19\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e19\u0e35\u0e49".getBytes());
			appSecret = StringUtils.decryptXor("hM6xjMqtitnLis/dkoDx", "\u0e44\u0e1b\u0e21\u0e35\u0e40\u0e1e\u0e28\u0e2a\u0e31\u0e21\u0e1e\u0e31\u0e19\u0e18\u0e4c\u0e2d\u0e2d\u0e01\u0e44\u0e1b\u0e44\u0e21\u0e48\u0e21\u0e35\u0e2d\u0e30\u0e44\u0e23\u0e17\u0e35\u0e48\u0e08\u0e30\u0e40\u0e2b\u0e47\u0e19\u0e17\u0e35\u0e48\u0e19\u0e35\u0e48\u0e40\u0e1b\u0e47\u0e19 \u0e17\u0e33\u0e44\u0e21\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e04\u0e07\u0e2d\u0e48\u0e32\u0e19\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e19\u0e35\u0e49".getBytes());
		} else {
			appKey = StringUtils.decryptXor("jcz+hMqvmozbi9uH0dv0", "\u0e44\u0e1b\u0e21\u0e35\u0e40\u0e1e\u0e28\u0e2a\u0e31\u0e21\u0e1e\u0e31\u0e19\u0e18\u0e4c\u0e2d\u0e2d\u0e01\u0e44\u0e1b\u0e44\u0e21\u0e48\u0e21\u0e35\u0e2d\u0e30\u0e44\u0e23\u0e17\u0e35\u0e48\u0e08\u0e30\u0e40\u0e2b\u0e47\u0e19\u0e17\u0e35\u0e48\u0e19\u0e35\u0e48\u0e40\u0e1b\u0e47\u0e19 \u0e17\u0e33\u0e44\u0e21\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e04\u0e07\u0e2d\u0e48\u0e32\u0e19\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e19\u0e35\u0e49".getBytes());
			appSecret = StringUtils.decryptXor("h41l18//2sqWtZ1AxXqi", "\u0e44\u0e1b\u0e21\u0e35\u0e40\u0e1e\u0e28\u0e2a\u0e31\u0e21\u0e1e\u0e31\u0e19\u0e18\u0e4c\u0e2d\u0e2d\u0e01\u0e44\u0e1b\u0e44\u0e21\u0e48\u0e21\u0e35\u0e2d\u0e30\u0e44\u0e23\u0e17\u0e35\u0e48\u0e08\u0e30\u0e40\u0e2b\u0e47\u0e19\u0e17\u0e35\u0e48\u0e19\u0e35\u0e48\u0e40\u0e1b\u0e47\u0e19 \u0e17\u0e33\u0e44\u0e21\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e04\u0e07\u0e2d\u0e48\u0e32\u0e19\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e19\u0e35\u0e49".getBytes());
		}
	}

	/**
	 * Copies path, directory flag, revision and byte size, and leaves the extras empty.
	 */
	private static CloudFile toCloudFile(Entry entry) {
		CloudFile cloudfile = new CloudFile();
		cloudfile.setPath(entry.path);
		cloudfile.setDirectory(entry.isDir);
		cloudfile.setRevision(entry.rev);
		cloudfile.setSize(entry.bytes);
		return cloudfile;
	}

	/**
	 * Returns the entries sorted by path ignoring case, with deleted ones dropped. A Dropbox
	 * failure is logged and yields null rather than an empty list, so callers must handle both.
	 */
	private List<CloudFile> fetchFileList(String path) {
		ArrayList arraylist = new ArrayList();
		try {
			// Asks for at most 5000 children, with the folder's contents listed.
			for (Entry entry : getApi().metadata(path, 5000, null, true, null).contents) {
				if (!entry.isDeleted)
					arraylist.add(toCloudFile(entry));
			}

			Collections.sort(arraylist);
		} catch (DropboxException dropboxexception) {
			Log.e("ILCC", "Failed to get file list " + path, dropboxexception);
			arraylist = null;
		}
		return arraylist;
	}

	/**
	 * Synchronized so two threads cannot each build a session; later calls return the cached
	 * instance.
	 */
	final synchronized DropboxAPI<AndroidAuthSession> getApi() {
		if (api == null) {
			AppKeyPair appkeypair = new AppKeyPair(appKey, appSecret);
			AndroidAuthSession androidauthsession = new AndroidAuthSession(appkeypair, accessType);
			api = new DropboxAPI<AndroidAuthSession>(androidauthsession);
			// Without saved tokens the session stays unlinked until startAuthentication and
			// finishAuthentication succeed.
			AccessTokenPair accesstokenpair = loadTokenPair();
			if (accesstokenpair != null)
				api.getSession().setAccessTokenPair(accesstokenpair);
		}
		return api;
	}

	/**
	 * Reads both saved tokens and decrypts them, returning null if either is absent. Any exception
	 * is printed rather than thrown, which also yields null.
	 */
	private AccessTokenPair loadTokenPair() {
		AccessTokenPair accesstokenpair = null;
		try {
			SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			String key = SecurePrefs.decrypt(sharedpreferences,
					sharedpreferences.getString("dbkey", null));
			String secret = SecurePrefs.decrypt(sharedpreferences,
					sharedpreferences.getString("dbsecret", null));
			if (key != null && secret != null)
				accesstokenpair = new AccessTokenPair(key, secret);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return accesstokenpair;
	}

	@Override
	public final CloudType getType() {
		return CloudType.DropBox;
	}

	@Override
	public final InputStream openStream(String path) {
		DropboxInputStream dropboxinputstream = null;
		try {
			// A null revision requests the latest version. The caller must close the returned
			// stream, and gets null after a failure.
			dropboxinputstream = getApi().getFileStream(path, null);
		} catch (DropboxException dropboxexception) {
			Log.e("ILCC", "Failed to get file stream " + path, dropboxexception);
		}
		return dropboxinputstream;
	}

	/**
	 * Starts a DropboxDownloadTask on AsyncTask's default executor and returns at once; the
	 * callback fires later on the UI thread.
	 */
	@Override
	public final void downloadFile(String remotePath, String localName,
			DownloadCallback callback) {
		(new DropboxDownloadTask(this, remotePath, localName, callback,
				getContext())).execute(new Void[] { null });
	}

	@Override
	public final boolean onAuthResult(int requestCode, int resultCode, Intent data) {
		// Dropbox linking completes through the session in finishAuthentication, not through an
		// activity result, so this reports false.
		return false;
	}

	@Override
	public final boolean startAuthentication(Activity activity) {
		// Opens the Dropbox login flow; when the user returns to the activity,
		// finishAuthentication must be called.
		getApi().getSession().startAuthentication(activity);
		return true;
	}

	@Override
	public final List<CloudFile> listFiles(String path) {
		return fetchFileList(path);
	}

	@Override
	public final boolean isLinked() {
		// Going through getApi builds the session first, so this also reflects tokens loaded from
		// preferences.
		return getApi().getSession().isLinked();
	}

	@Override
	public final CloudFile getFile(String path) {
		try {
			// A file limit of 1 keeps the response small, since only the entry's own metadata is
			// needed. A deleted entry and a failure both yield null.
			Entry entry = getApi().metadata(path, 1, null, true, null);
			if (entry != null && !entry.isDeleted)
				return toCloudFile(entry);
		} catch (DropboxException dropboxexception) {
			Log.e("ILCC", "Failed to get file " + path, dropboxexception);
		}
		return null;
	}

	@Override
	public final boolean finishAuthentication() {
		// Only a successful session is finished. Otherwise, or when finishing throws
		// IllegalStateException, the account is removed from the listener and false is returned.
		if (getApi().getSession().authenticationSuccessful())
			try {
				getApi().getSession().finishAuthentication();
				AccessTokenPair accesstokenpair = getApi().getSession().getAccessTokenPair();
				SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = sharedpreferences.edit();
				// An encryption failure is printed and skipped, so the method still commits and
				// returns true without those tokens written.
				try {
					editor.putString("dbkey", SecurePrefs.encrypt(sharedpreferences,
									accesstokenpair.key));
					editor.putString("dbsecret", SecurePrefs.encrypt(
							sharedpreferences,
							accesstokenpair.secret));
				} catch (GeneralSecurityException generalsecurityexception) {
					generalsecurityexception.printStackTrace();
				}
				editor.commit();
				return true;
			} catch (IllegalStateException illegalstateexception) {
				Log.i("DbAuthLog", "Error authenticating", illegalstateexception);
			}
		if (getListener() != null)
			getListener().removeService(this);
		return false;
	}

	@Override
	public final String getDisplayName() {
		return getContext().getString(R.string.dropbox);
	}

	@Override
	public final boolean fileExists(String path) {
		// Existence is decided by a metadata lookup, so a network or server error also reads as
		// absent.
		return getFile(path) != null;
	}
}
