// Stand-in for the Dropbox SDK v1 AppKeyPair: the stand-in needs no app key, so none is kept.
package com.dropbox.client2.session;

public class AppKeyPair {
	public AppKeyPair(String key, String secret) {}
}
