// Stand-in for the Dropbox SDK v1 ProgressListener: told the bytes copied once a download ends.
package com.dropbox.client2;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
