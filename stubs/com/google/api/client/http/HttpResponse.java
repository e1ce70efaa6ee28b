// Stand-in for the Google API client HttpResponse: the response body as a stream.
package com.google.api.client.http;

import java.io.IOException;
import java.io.InputStream;

public class HttpResponse {
	private final InputStream content;

	HttpResponse(InputStream content) { this.content = content; }

	public InputStream getContent() throws IOException { return content; }
}
