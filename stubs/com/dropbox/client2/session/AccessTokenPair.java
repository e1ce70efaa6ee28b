// Stand-in for the Dropbox SDK v1 AccessTokenPair: an access token key and secret.
package com.dropbox.client2.session;

public class AccessTokenPair {
	public final String key, secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
