// Stand-in for the Google API client GenericUrl: a parsed URL.
package com.google.api.client.http;

import java.net.URI;

public class GenericUrl {
	final URI uri;

	public GenericUrl(String url) { uri = URI.create(url); }
}
