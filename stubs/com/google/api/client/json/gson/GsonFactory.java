// Stand-in for the Google API client GsonFactory: a marker; the stand-in Drive builds its results directly.
package com.google.api.client.json.gson;

public class GsonFactory {}
