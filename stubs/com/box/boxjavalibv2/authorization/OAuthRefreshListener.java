// Stand-in for the Box Java SDK v2 OAuthRefreshListener: told of refreshed tokens.
package com.box.boxjavalibv2.authorization;

import com.box.boxjavalibv2.interfaces.IAuthData;

public interface OAuthRefreshListener {
	void onRefresh(IAuthData data);
}
