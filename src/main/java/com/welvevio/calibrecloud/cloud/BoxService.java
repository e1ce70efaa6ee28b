/*
 * Connects the cloud-service layer to Box. Caller paths are turned into Box item ids by resolveId,
 * which walks up through parent folders and fills pathCache. Those ids then drive downloads,
 * metadata lookups and folder listings. getClient builds an authenticated BoxAndroidClient on
 * first use from tokens stored encrypted in the default shared preferences under "a" and "r".
 * startAuthentication launches OAuthActivity with request code 5000, and onAuthResult builds the
 * client from the returned data and saves the tokens. onRefresh saves new tokens again whenever
 * the client refreshes them.
 */
package com.welvevio.calibrecloud.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.interfaces.IAuthData;
import com.box.boxjavalibv2.requests.requestobjects.BoxDefaultRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;
import com.welvevio.calibrecloud.R;
import com.welvevio.security.SecurePrefs;
import com.welvevio.security.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BoxService extends CloudService implements OAuthRefreshListener {

	/**
	 * Both credentials are computed once, when the class loads, through StringUtils.decryptXor.
	 * They are passed to every client built here and to the OAuth activity.
	 */
	private static final String appKey = StringUtils.decryptXor("j8w0z4/+4glFj95Zsy+twOLhaI/N4tKFlu6VyuOB1Lf=", "XOR_KEY_PLACEHOLDER".getBytes());
	private static final String appSecret = StringUtils.decryptXor("i9ePk41ba80NwpUDuWMCfpkKz7/Uqku50fkJfqnh99w=", "XOR_KEY_PLACEHOLDER".getBytes());

	private BoxAndroidClient client;
	/**
	 * Maps absolute paths to Box ids. The constructor seeds "/" with "0", which resolveId also
	 * returns for the root, and both resolveId and listFiles add entries as they see them.
	 */
	private StringByteCache pathCache = new StringByteCache();
	/**
	 * Current tokens. They come from prefs in getClient, from the OAuth result, or from onRefresh,
	 * and saveTokens writes both.
	 */
	String refreshToken = null;
	String accessToken = null;

	public BoxService(final JSONObject serviceObject, final Context context, final CloudServiceManager listener)
			throws JSONException {
		super(serviceObject, context, listener);
		pathCache.put("/", "0");
	}

	/**
	 * Downloads a file given the file ID
	 *
	 * @param fileId
	 *			  The id of the file to be downloaded.
	 *
	 * @return A stream will be returned on success. You must close this stream
	 * when complete. If there is an error null will be returned.
	 */
	private InputStream downloadById(final String fileId) {
		// Any of the three Box exceptions is printed and leaves is null, so openStream gets null
		// on failure instead of an exception.
		InputStream is = null;
		try {
			is = this.getClient().getFilesManager().downloadFile(fileId, null);
		} catch (BoxRestException ex) {
			ex.printStackTrace();
		} catch (BoxServerException ex) {
			ex.printStackTrace();
		} catch (AuthFatalFailureException ex) {
			ex.printStackTrace();
		}
		return is;
	}

	/**
	 * Takes a file path and finds the Box.com file ID based on that path. This
	 * method recursively fetches the parent folder's entries if necessary.
	 *
	 * @param path
	 * 		  The fully qualified path of the file you search the ID for.
	 *
	 * @return The Box.com file ID for a file or null if the file was not found.
	 */
	private String resolveId(final String path) {
		//check the cache first
		String id = pathCache.get(path);
		// On a cache miss the parent is resolved first, recursively, and its children are then
		// paged through for this name. For example, "/Books/a.epub" resolves "/Books" (itself
		// found under "/" with id "0") and then lists that folder's items.
		if (id == null) {
			if ("/".equals(path)) {
				return "0";
			}
			File f = new File(path);
			File parent = f.getParentFile();
			String parentId = this.resolveId(parent.getAbsolutePath());
			if (parentId != null) {
				int offset = 0, returned;
				do {
					String foundId = null;
					returned = 0;
					try {
						// Each request asks for up to 1000 items starting at offset, with the name
						// field.
						BoxFolderRequestObject bfro = BoxFolderRequestObject.getFolderItemsRequestObject(1000, offset);
						bfro.addField("name");
						BoxCollection ba = this.getClient().getFoldersManager().getFolderItems(parentId, bfro);
						for (BoxTypedObject bto : ba.getEntries()) {
							String name = (String) bto.getValue("name");
							String fId = bto.getId();
							if (bto.getType() != null) {
								if ("folder".equals(bto.getType())) {
									// Every folder in the page is cached under its absolute path,
									// so later lookups below this parent skip the network.
									String dirPath = parent.getAbsolutePath() + File.separator + name;
									pathCache.put(dirPath, fId);
								}
							}
							if (name != null && name.equals(f.getName())) {
								//Keep going through the page so the remaining folders are cached too
								foundId = fId;
							}
							returned++;
						}
					} catch (BoxRestException ex) {
						// A failed request stops paging; id is still null, so null is returned.
						ex.printStackTrace();
						break;
					} catch (BoxServerException ex) {
						ex.printStackTrace();
						break;
					} catch (AuthFatalFailureException ex) {
						ex.printStackTrace();
						break;
					}
					// The whole page is scanned before a match is returned, which caches its
					// remaining folders too. A page of fewer than 1000 entries ends the loop: 1000
					// entries and then 250 means two requests, at offsets 0 and 1000.
					offset += returned;
					if (foundId != null) {
						return foundId;
					}
				} while (returned >= 1000);
			}
		}
		// Returns the cached id, or null when the parent could not be resolved or no entry matched
		// the name.
		return id;
	}

	/**
	 * Encrypts both tokens with SecurePrefs and stores them under "a" and "r". If encryption
	 * throws, commit still runs and writes any put made before the failure.
	 */
	private void saveTokens() {
		//save tokens in shared prefs
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		try {
			editor.putString("a", SecurePrefs.encrypt(prefs, accessToken));
			editor.putString("r", SecurePrefs.encrypt(prefs, refreshToken));
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		editor.commit();
	}

	/**
	 * Builds the client on first use from saved tokens. It returns null when either encrypted
	 * token is missing, and creates a client only when both decrypted tokens are non-null.
	 */
	private BoxClient getClient() {
		if (client == null) {
			//Only do this if we're not already authed
			SharedPreferences defSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
			String encryptedAccess = null, encryptedRefresh = null;
			try {
				encryptedAccess = defSharedPrefs.getString("a", null);
				encryptedRefresh = defSharedPrefs.getString("r", null);
				if (encryptedAccess == null || encryptedRefresh == null) {
					return (null);
				}
				accessToken = SecurePrefs.decrypt(defSharedPrefs, encryptedAccess);
				refreshToken = SecurePrefs.decrypt(defSharedPrefs, encryptedRefresh);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
			if (accessToken != null && refreshToken != null) {
				client = new BoxAndroidClient(appKey,
						appSecret, null, null);
				client.addOAuthRefreshListener(this);
				// The refresh listener is registered before authenticating with a BoxAuthToken
				// built from this service, so refreshed tokens reach onRefresh and get saved.
				client.authenticate(new BoxAuthToken(this));
			}
		}
		return client;
	}

	@Override
	public CloudType getType() {
		return CloudType.Box;
	}

	@Override
	public InputStream openStream(final String path) {
		// A path that cannot be resolved yields null instead of a stream.
		String id = resolveId(path);
		InputStream is = null;
		if (id != null) {
			is = downloadById(id);
		}
		return is;
	}

	@Override
	public void downloadFile(final String sourceFile, final String destFile, final DownloadCallback callback) {
		// Runs the download on the shared thread pool so the caller returns at once. The callback
		// is passed on to FileDownloadTask.
		FileDownloadTask task = new FileDownloadTask(this, sourceFile, destFile, callback, this.getContext());
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onAuthResult(final int requestCode, final int resultCode,
			final Intent intent) {
		// 5000 is the request code used by startAuthentication. Any other result is ignored and
		// returns false.
		if (requestCode == 5000){
			// Any result other than RESULT_CANCELED counts as success. The OAuth data in the
			// "boxAndroidClient_oauth" extra replaces the client and tokens, and both are saved
			// before true is returned.
			if (resultCode != Activity.RESULT_CANCELED){
				BoxAndroidOAuthData data = (BoxAndroidOAuthData)intent.getParcelableExtra("boxAndroidClient_oauth");
				this.client = new BoxAndroidClient(appKey,
						appSecret, null, null);
				this.accessToken = data.getAccessToken();
				this.refreshToken = data.getRefreshToken();
				client.addOAuthRefreshListener(this);
				client.authenticate(data);
				saveTokens();
				return true;
			} else {
				// On cancel, the "exception" extra is shown as a toast when an intent came back,
				// and the manager drops this service. False is then returned.
				String errorMessage = null;
				if (intent != null) {
					errorMessage = intent.getStringExtra("exception");
					Toast.makeText(this.getContext(), errorMessage, Toast.LENGTH_LONG).show();
				}
				if(this.getListener() != null) {
					this.getListener().removeService(this);
				}
			}
		}
		return false;
	}

	@Override
	public boolean startAuthentication(final Activity activity) {
		Intent i = OAuthActivity.createOAuthActivityIntent(activity, appKey, appSecret);
		// Request code 5000 is the one onAuthResult checks for.
		activity.startActivityForResult(i, 5000);
		return true;
	}

	@Override
	public List<CloudFile> listFiles(final String path) {
		// Pages through the folder 1000 entries at a time. Each child's path-to-id pair is cached,
		// and a CloudFile is built from its name, etag, size and type. A Box error stops paging
		// but keeps the entries gathered so far, and the list is sorted before it is returned.
		ArrayList<CloudFile> files = new ArrayList<CloudFile>();
		try {
			String id = resolveId(path);
			int offset = 0, returned = 0;
			do {
				BoxFolderRequestObject bfro = BoxFolderRequestObject.getFolderItemsRequestObject(1000, offset);
				bfro.addField("name");
				bfro.addField("etag");
				bfro.addField("size");
				bfro.addField("type");
				BoxCollection ba = this.getClient().getFoldersManager().getFolderItems(id, bfro);
				returned = ba != null?ba.getEntries().size():0;
				offset += returned;
				for (BoxTypedObject bto : ba.getEntries()) {
					String name = (String) bto.getValue("name");
					String fId = bto.getId();
					// Children of the root get "/name" rather than "//name", because the root path
					// is replaced by an empty prefix.
					String filePath = ("/".equals(path)?"":path) + File.separator + name;
					pathCache.put(filePath, fId);
					CloudFile f = new CloudFile();
					f.setPath(filePath);
					// Size arrives as a Double and is truncated to long.
					f.setSize(((Double) bto.getValue("size")).longValue());
					f.setRevision((String) bto.getValue("etag"));
					f.setDirectory("folder".equals(bto.getType()));
					files.add(f);
				}
			} while (returned >= 1000);
		} catch (BoxRestException ex) {
			ex.printStackTrace();
		} catch (BoxServerException ex) {
			ex.printStackTrace();
		} catch (AuthFatalFailureException ex) {
			ex.printStackTrace();
		}
		Collections.sort(files);
		return files;
	}

	@Override
	public boolean isLinked() {
		// Linked means saved tokens produced a client and the library reports it authenticated.
		return this.getClient() != null && this.getClient().isAuthenticated();
	}

	@Override
	public boolean finishAuthentication() {
		// Always false; for Box, completion happens in onAuthResult.
		return false;
	}

	@Override
	public String getDisplayName() {
		return this.getContext().getString(R.string.box);
	}

	@Override
	public CloudFile getFile(final String path) {
		// Fetches etag, name, size and type for the resolved id. An unknown path or a Box error
		// gives null.
		String id = resolveId(path);
		if (id != null) {
			BoxDefaultRequestObject bdro = new BoxDefaultRequestObject();
			bdro.addField("etag");
			bdro.addField("name");
			bdro.addField("size");
			bdro.addField("type");
			try {
				BoxFile bf = this.getClient().getFilesManager().getFile(id, bdro);
				CloudFile f = new CloudFile();
				f.setPath(path);
				f.setSize(Double.valueOf((bf.getSize())).longValue());
				f.setRevision(bf.getEtag());
				f.setDirectory("folder".equals(bf.getType()));
				return f;
			} catch (BoxRestException ex) {
				ex.printStackTrace();
			} catch (BoxServerException ex) {
				ex.printStackTrace();
			} catch (AuthFatalFailureException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean fileExists(final String path) {
		// Existence is decided only by id resolution, which can query Box on a cache miss.
		return resolveId(path) != null;
	}

	@Override
	public void onRefresh(final IAuthData data) {
		// Called by the client when it refreshes OAuth tokens. Saving them lets a later getClient
		// with no client build one from the new tokens.
		this.accessToken = data.getAccessToken();
		this.refreshToken = data.getRefreshToken();
		saveTokens();
	}
}
