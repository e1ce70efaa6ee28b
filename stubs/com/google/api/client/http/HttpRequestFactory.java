// Stand-in for the Google API client HttpRequestFactory: builds GET requests.
package com.google.api.client.http;

import java.io.IOException;

public class HttpRequestFactory {
	public HttpRequest buildGetRequest(GenericUrl url) throws IOException { return new HttpRequest(url); }
}
