// Stand-in for the Box Java SDK v2 IAuthData: an access and refresh token.
package com.box.boxjavalibv2.interfaces;

public interface IAuthData {
	String getAccessToken();

	String getRefreshToken();
}
