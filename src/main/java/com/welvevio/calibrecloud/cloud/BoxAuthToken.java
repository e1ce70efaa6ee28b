/*
 * Adapts a BoxService account to the Box library's BoxOAuthToken by reading the account's access
 * and refresh token fields fresh on every call.
 */
package com.welvevio.calibrecloud.cloud;

import com.box.boxjavalibv2.dao.BoxOAuthToken;

final class BoxAuthToken extends BoxOAuthToken {
	private BoxService account;

	BoxAuthToken(BoxService boxservice) {
		this.account = boxservice;
	}

	@Override
	public final String getAccessToken() {
		return account.accessToken;
	}

	@Override
	public final String getRefreshToken() {
		return account.refreshToken;
	}
}
