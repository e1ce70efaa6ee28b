// Stand-in for the Box Java SDK v2 BoxOAuthToken: an access/refresh token pair.
package com.box.boxjavalibv2.dao;

import com.box.boxjavalibv2.interfaces.IAuthData;

public class BoxOAuthToken implements IAuthData {
	private String accessToken, refreshToken;

	public BoxOAuthToken() {}

	protected BoxOAuthToken(String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	@Override
	public String getAccessToken() { return accessToken; }

	@Override
	public String getRefreshToken() { return refreshToken; }
}
