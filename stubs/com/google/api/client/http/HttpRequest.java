// Stand-in for the Google API client HttpRequest: a GET opened through java.net.URL (the stand-in Drive hands out file: URLs).
package com.google.api.client.http;

import java.io.IOException;

public class HttpRequest {
	private final GenericUrl url;

	HttpRequest(GenericUrl url) { this.url = url; }

	public HttpResponse execute() throws IOException { return new HttpResponse(url.uri.toURL().openStream()); }
}
