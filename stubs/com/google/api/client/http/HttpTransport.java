// Stand-in for the Google API client HttpTransport: a marker; requests are opened by HttpRequest.
package com.google.api.client.http;

public class HttpTransport {}
