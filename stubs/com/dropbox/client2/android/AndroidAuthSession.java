// Stand-in for the Dropbox SDK v1 AndroidAuthSession: sign-in grants access at once, without a server, and issues random tokens.
package com.dropbox.client2.android;

import android.content.Context;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import java.util.UUID;

public class AndroidAuthSession extends Session {
	private boolean granted;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {}

	public void startAuthentication(Context context) { granted = true; }

	public boolean authenticationSuccessful() { return granted; }

	public void finishAuthentication() {
		if (!granted) throw new IllegalStateException("Authentication was not started");
		granted = false;
		setAccessTokenPair(new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
	}
}
