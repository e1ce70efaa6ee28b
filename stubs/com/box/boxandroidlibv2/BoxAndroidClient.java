// Stand-in for the Box Android SDK v2 BoxAndroidClient: a BoxClient; the client id and secret are not kept.
package com.box.boxandroidlibv2;

import com.box.boxjavalibv2.BoxClient;

public class BoxAndroidClient extends BoxClient {
	public BoxAndroidClient(String clientId, String clientSecret, Object resourceHub, Object parser) {}
}
