// Stand-in for the Dropbox SDK v1 Session: holds the access token pair; linked once a pair is set.
package com.dropbox.client2.session;

public abstract class Session {
	public enum AccessType { DROPBOX }

	private AccessTokenPair pair;

	public void setAccessTokenPair(AccessTokenPair pair) { this.pair = pair; }

	public AccessTokenPair getAccessTokenPair() { return pair; }

	public boolean isLinked() { return pair != null; }
}
