/*
 * Connects a cloud account to a WebDAV server. The username, password and server URL are kept
 * encrypted in per-account preferences; the constructor loads them, and they are replaced when the
 * sign-in activity returns. Every request URL is the server URL with a path appended, sent through
 * a shared HttpClient. That client is rebuilt when it is missing or when its cached host or
 * credentials differ from the current fields. Listings come from a depth-1 PROPFIND whose
 * responses become CloudFile entries, and fileExists and getFile both answer from such a listing.
 * Downloads run as background tasks on the shared thread pool.
 */
package com.welvevio.calibrecloud.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvevio.calibrecloud.R;
import com.welvevio.security.SecurePrefs;
import com.welvevio.util.TrustAllSocketFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class WebDavCloud extends CloudService {

	/**
	 * These stay null until the stored values decrypt or the sign-in activity supplies them, and
	 * isLinked needs all three.
	 */
	private String serverUrl = null;
	private String username = null;
	private String password = null;

	/**
	 * These are the credentials the current httpClient was built with, compared on each
	 * getHttpClient call to decide whether to rebuild it.
	 */
	private String cachedUsername = null;
	private String cachedPassword = null;

	private HttpClient httpClient = null;
	private HostConfiguration hostConfiguration = null;

	public WebDavCloud(JSONObject jsonObject, Context context,
			CloudServiceManager listener) throws JSONException {
		super(jsonObject, context, listener);
		// The default preferences are passed to SecurePrefs both here and in onAuthResult, while
		// the ciphertexts live in a separate file named by the account id, so each account keeps
		// its own values.
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getContext());

		SharedPreferences preferences = getContext().getSharedPreferences(
				getAccountId(), Context.MODE_PRIVATE);

		try {
			// Keys "0", "1" and "2" hold username, password and server URL, the same keys
			// onAuthResult writes.
			String cipheredUsername = preferences.getString("0", null);
			String cipheredPassword = preferences.getString("1", null);
			String cipheredServerUrl = preferences.getString("2", null);
			// Nothing is decrypted unless both username and password are stored; the server URL is
			// not checked here.
			if ((cipheredUsername != null) && (cipheredPassword != null)) {
				username = SecurePrefs.decrypt(defaultSharedPreferences, cipheredUsername);
				password = SecurePrefs.decrypt(defaultSharedPreferences, cipheredPassword);
				serverUrl = SecurePrefs.decrypt(defaultSharedPreferences, cipheredServerUrl);
			}

		} catch (Exception e) {
			// A failure is only logged, and any field not yet assigned stays null, so isLinked
			// then reports false.
			Log.e("ILCC", "Failed to decrypt", e);
		}
	}
	
	@Override
	public CloudType getType() {
		return CloudType.WebDAV;
	}

	private static String normalizeUrl(String urlStr) {
		try {
			URL url = new URL(urlStr);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef());
			return uri.toURL().toString();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	private HttpClient getHttpClient() {

		// The same client and its connection pool are reused until one of these checks differs.
		if ((httpClient == null)
				|| !hostConfiguration.getHost().equals(serverUrl)
				|| !cachedUsername.equals(username)
				|| !cachedPassword.equals(password)) {
			hostConfiguration = new HostConfiguration();
			hostConfiguration.setHost(serverUrl);

			HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();

			// Create an HttpClient with the
			// MultiThreadedHttpConnectionManager.
			// This connection manager must be used if more than one thread will
			// be using the HttpClient.

			final HttpConnectionManagerParams params = new HttpConnectionManagerParams();
			// This sets a 20-second connect timeout and up to 20 pooled connections to this host.
			params.setConnectionTimeout(20000);
			params.setMaxConnectionsPerHost(hostConfiguration, 20);
			connectionManager.setParams(params);

			SharedPreferences defaultSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getContext());

			// registerProtocol and unregisterProtocol change the https handler for every
			// HttpClient in the process, and this preference is read again only when the client is
			// rebuilt.
			if (defaultSharedPreferences.getBoolean("AllowSelfSignedSSL", false)) {
				try {
					KeyStore keyStore = TrustAllSocketFactory
							.createEmptyKeyStore();

					Protocol easyhttps = new Protocol("https",
							new TrustAllSocketFactory(keyStore), 443);
					Protocol.registerProtocol("https", easyhttps);
				} catch (NoSuchAlgorithmException e) {
					Log.e("ILCC", "Failed to allow self signed certificates");
				} catch (KeyManagementException e) {
					Log.e("ILCC", "Failed to allow self signed certificates");
				} catch (KeyStoreException e) {
					Log.e("ILCC", "Failed to allow self signed certificates");
				} catch (UnrecoverableKeyException e) {
					Log.e("ILCC", "Failed to allow self signed certificates");
				}
			} else {
				// The next https request gets the default, verifying protocol again.
				Protocol.unregisterProtocol("https");
			}

			httpClient = new HttpClient(connectionManager);

			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
					username, password);
			// These are recorded with the client so a later call can detect changed credentials.
			cachedUsername = username;
			cachedPassword = password;
			// AuthScope.ANY offers these credentials to any host or realm that challenges.
			httpClient.getState().setCredentials(AuthScope.ANY, creds);
			httpClient.setHostConfiguration(hostConfiguration);
		}
		return httpClient;
	}
	
	@Override
	public final boolean finishAuthentication() {
		return false;
	}

	@Override
	public final void downloadFile(final String remotePath, final String localName,
			final DownloadCallback listener) {
		WebDavDownloadTask downloadTask = new WebDavDownloadTask(this, remotePath, localName,
				listener, getContext());
		// THREAD_POOL_EXECUTOR lets several downloads run at once, so the client is shared across
		// threads through its multithreaded connection manager.
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public String getDisplayName() {
		return getContext().getString(R.string.webdav);
	}

	@Override
	public boolean startAuthentication(Activity activity) {
		Intent authIntent = new Intent(activity, WebDAVAuthActivity.class);
		// Request code 5001 is the one onAuthResult checks for.
		activity.startActivityForResult(authIntent, 5001);
		return true;
	}

	@Override
	public final boolean onAuthResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 5001) {
			// Only a successful result that carries extras replaces the fields.
			if ((resultCode == Activity.RESULT_OK) && (data != null)
					&& (data.getExtras() != null)) {
				Bundle extras = data.getExtras();
				serverUrl = extras.getString("url");
				username = extras.getString("username");
				password = extras.getString("password");

				SharedPreferences defaultSharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getContext());

				SharedPreferences preferences = getContext()
						.getSharedPreferences(getAccountId(), Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = preferences.edit();
				try {
					edit.putString(
							"0",
							SecurePrefs.encrypt(defaultSharedPreferences, username));
					edit.putString(
							"1",
							SecurePrefs.encrypt(defaultSharedPreferences, password));
					edit.putString(
							"2",
							SecurePrefs.encrypt(defaultSharedPreferences, serverUrl));
				} catch (GeneralSecurityException e) {
					// apply below still commits whichever keys were put before the failure.
					Log.e("ILCC", "Failed to encrypt", e);
				}
				edit.apply();
				return false;
			} else if (resultCode == Activity.RESULT_CANCELED && getListener() != null)
				getListener().removeService(this);
		}
		return false;
	}

	@Override
	public final boolean isLinked() {
		// An account is linked only when server URL, username and password are all known.
		return serverUrl != null && username != null && password != null;
	}

	@Override
	public final boolean fileExists(final String path) {
		// A listing failure returns null and counts as absent; an existing file keeps its own
		// entry in the listing, so it yields one entry.
		List<CloudFile> files = listFiles(path);
		return (files != null && files.size() > 0);
	}

	@Override
	public final InputStream openStream(String fileName) {
		try {
			GetMethod get = new GetMethod(normalizeUrl(serverUrl + fileName));
			getHttpClient().executeMethod(get);
			// On 200 the connection stays open for the caller to read the returned stream; any
			// other status releases it and returns null.
			if (get.getStatusCode() == HttpStatus.SC_OK)
				return get.getResponseBodyAsStream();
			get.releaseConnection();
		} catch (IOException e) {
			Log.e("ILCC", "Failed to get stream for " + fileName, e);
		}
		return null;
	}

	@Override
	public final List<CloudFile> listFiles(final String path) {
		List<CloudFile> files = new ArrayList<>();
		DavMethod method = null;
		try {
			// Depth 1 asks for the resource and its direct children, with all their properties.
			method = new PropFindMethod(normalizeUrl(serverUrl + path),
					DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
			getHttpClient().executeMethod(method);
			for (MultiStatusResponse response : method
					.getResponseBodyAsMultiStatus().getResponses()) {
				DavPropertySet properties = response.getProperties(HttpStatus.SC_OK);
				CloudFile file = null;
				// For example, "/books" becomes "/books/" and "/books/" stays as it is.
				String basePath = !path.endsWith("/") ? (path + "/") : path;
				if (response.getHref() != null) {
					// Only the last segment of the decoded href is joined to basePath: for path
					// "/books" and href "/dav/books/My%20Lib/", the entry path is "/books/My Lib".
					String decodedUrl = URLDecoder.decode(response.getHref());
					file = new CloudFile();
					// The first response describes path itself.
					file.setPath(files.isEmpty() ? path : basePath
							+ new File(decodedUrl).getName());
					boolean isFolder = false;
					// A custom isFolder property takes precedence, with "t" meaning folder;
					// otherwise a resourcetype element named collection marks a folder.
					DavProperty property = properties.get(DavPropertyName
							.create("isFolder"));
					if (property == null) {
						property = properties.get("resourcetype");
						if (property != null && property.getValue() != null
								&& property.getValue() instanceof Element
								&& "collection".equals(((Element) property.getValue()).getLocalName()))
							isFolder = true;
					} else {
						isFolder = "t".equals(property.getValue());
					}
					file.setDirectory(isFolder);
					// Files carry their size and use the ETag as revision, while folders use their
					// last-modified text as revision.
					if (!file.isDirectory()) {
						if (properties.get("getcontentlength") != null)
							file.setSize(Long.valueOf(properties.get(
									"getcontentlength").getValue().toString()));
						if (properties.get("getetag") != null)
							file.setRevision(properties.get("getetag").getValue()
									.toString());
					} else if (properties.get("getlastmodified") != null) {
						file.setRevision((String) properties.get("getlastmodified").getValue());
					}
				}
				if (file != null)
					files.add(file);
			}
			// Dropping the listed folder's own entry leaves only its children, whereas a file's
			// own entry stays.
			if (files.size() > 0 && files.get(0).isDirectory())
				files.remove(0);
		} catch (IOException e) {
			// Network or WebDAV failures give null rather than an empty list.
			Log.e("ILCC", "Failed to list files for " + path, e);
			return null;
		} catch (DavException e) {
			Log.e("ILCC", "Failed to list files for " + path, e);
			return null;
		} finally {
			// Releasing here on every exit returns the connection to the pool.
			if (method != null)
				method.releaseConnection();
		}
		return files;
	}

	@Override
	public final CloudFile getFile(final String path) {
		// Returns the first listed entry: the file itself for a file path, or the first child for
		// a folder.
		List<CloudFile> files = listFiles(path);
		if (files != null && files.size() > 0)
			return files.get(0);
		return null;
	}
}
