/*
 * Checks the WebDAV server settings typed into a WebDAVAuthActivity before they are accepted.
 * onPreExecute hides any earlier error and marks the activity busy. checkConnection then sends a
 * PROPFIND with the entered credentials and records a localized error message on failure.
 * onPostExecute either returns the URL, username and password to the caller as an OK result and
 * closes the activity, or shows the message and clears the busy state.
 */
package com.welvevio.calibrecloud.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.welvevio.calibrecloud.R;
import com.welvevio.util.TrustAllSocketFactory;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;

final class WebDAVAuthTask extends AsyncTask {
    /**
     * The task reads its inputs from this activity's fields and writes its results back into it.
     */
    private WebDAVAuthActivity activity;
    /**
     * Written on the worker thread by setErrorMessage and read in onPostExecute; AsyncTask makes
     * background writes visible to onPostExecute.
     */
    private String errorMessage;

    WebDAVAuthTask(WebDAVAuthActivity webDAVAuthActivity) {
        this.errorMessage = null;
        this.activity = webDAVAuthActivity;
    }

    /**
     * Returns true when the server answers the PROPFIND with a multistatus body, or with 404,
     * because a missing test.txt still shows that the URL and credentials reach the server. A 401
     * records the authentication error message; every other failure records the connection error
     * message.
     */
    private Boolean checkConnection() {
        MultiThreadedHttpConnectionManager multiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();
        try {
            HostConfiguration hostConfiguration = new HostConfiguration();
            hostConfiguration.setHost(this.activity.urlField.getText() + "/test.txt");
            HttpConnectionManagerParams params = new HttpConnectionManagerParams();
            params.setConnectionTimeout(10000);
            params.setMaxConnectionsPerHost(hostConfiguration, 20);
            multiThreadedHttpConnectionManager.setParams(params);
            // Protocol's registry is process-wide. With AllowSelfSignedSSL set, https is
            // registered with a socket factory that accepts any certificate; otherwise that entry
            // is removed so the library default applies.
            if (PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("AllowSelfSignedSSL", false)) {
                Protocol.registerProtocol("https", new Protocol("https", new TrustAllSocketFactory(TrustAllSocketFactory.createEmptyKeyStore()), 443));
            } else {
                Protocol.unregisterProtocol("https");
            }
            HttpClient httpClient = new HttpClient(multiThreadedHttpConnectionManager);
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(this.activity.usernameField.getText().toString(), this.activity.passwordField.getText().toString());
            // AuthScope.ANY offers these credentials to whatever host and realm asks for them.
            httpClient.getState().setCredentials(AuthScope.ANY, credentials);
            httpClient.setHostConfiguration(hostConfiguration);
            DavMethod propFindMethod = new PropFindMethod(this.activity.urlField.getText() + "/test.txt", DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
            httpClient.executeMethod(propFindMethod);
            // Parsing the body is what performs the check: a reply that is not multistatus raises
            // a DavException carrying its HTTP status.
            propFindMethod.getResponseBodyAsMultiStatus().getResponses();
            return Boolean.valueOf(true);
        } catch (DavException e) {
            if (e.getErrorCode() == HttpStatus.SC_NOT_FOUND) {
                return Boolean.valueOf(true);
            }
            if (e.getErrorCode() == HttpStatus.SC_UNAUTHORIZED) {
                setErrorMessage(R.string.webdav_auth_error);
            } else {
                setErrorMessage(R.string.webdav_connect_error);
            }
            return Boolean.valueOf(false);
        } catch (UnknownHostException e) {
            setErrorMessage(R.string.webdav_connect_error);
            Log.i("ILCC", "Unknown Host", e);
            return Boolean.valueOf(false);
        } catch (IOException e) {
            setErrorMessage(R.string.webdav_connect_error);
            Log.i("ILCC", "Authentication failed", e);
            return Boolean.valueOf(false);
        } catch (Exception e) {
            setErrorMessage(R.string.webdav_connect_error);
            Log.i("ILCC", "Authentication failed", e);
            return Boolean.valueOf(false);
        } finally {
            // Shutting the manager down releases its pooled connections on every exit path.
            multiThreadedHttpConnectionManager.shutdown();
        }
    }

    private void setErrorMessage(int resId) {
        this.errorMessage = this.activity.getString(resId);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return checkConnection();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // doInBackground only returns checkConnection's non-null Boolean, so the cast and the
        // unboxing hold.
        Boolean bool = (Boolean) result;
        super.onPostExecute(bool);
        if (bool.booleanValue()) {
            // The values handed back are read from the fields again at this point, not captured
            // when the task started.
            Bundle bundle = new Bundle();
            bundle.putString("url", this.activity.urlField.getText().toString());
            bundle.putString("username", this.activity.usernameField.getText().toString());
            bundle.putString("password", this.activity.passwordField.getText().toString());
            Intent intent = new Intent();
            intent.putExtras(bundle);
            this.activity.setResult(Activity.RESULT_OK, intent);
            this.activity.finish();
            return;
        }
        // errorMessage is always set on this path, because every failing branch calls
        // setErrorMessage before returning false.
        this.activity.errorText.setText(this.errorMessage);
        this.activity.errorText.setVisibility(View.VISIBLE);
        this.activity.setWorking(false);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        this.activity.errorText.setVisibility(View.GONE);
        this.activity.setWorking(true);
    }
}
