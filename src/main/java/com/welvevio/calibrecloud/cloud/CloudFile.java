package com.welvevio.calibrecloud.cloud;

import java.util.HashMap;

/**
 * Listing entry; natural order is by full path, ignoring case.
 */
public final class CloudFile implements Comparable {
	private boolean directory = false;
	private String path;
	private long size;
	private String revision;
	private HashMap<String, String> extras = new HashMap<String, String>();

	public final String getPath() {
		return path;
	}

	public final void setSize(long l) {
		size = l;
	}

	public final void setPath(String s) {
		path = s;
	}

	public final void putExtra(String s, String s1) {
		extras.put(s, s1);
	}

	public final void setDirectory(boolean flag) {
		directory = flag;
	}

	public final void setRevision(String s) {
		revision = s;
	}

	public final boolean isDirectory() {
		return directory;
	}

	public final String getRevision() {
		return revision;
	}

	public final String getExtra(String s) {
		return extras.get(s);
	}

	@Override
	public final int compareTo(Object obj) {
		CloudFile cloudfile = (CloudFile) obj;
		// Compares the whole path case-insensitively, so "/B/a" and "/b/a" are equal here.
		return path.compareToIgnoreCase(cloudfile.path);
	}

	public final long getSize() {
		return size;
	}
}
