/*
 * Holds the metadata for one file or folder entry: path, byte size, revision, a directory flag and
 * a map of named string extras. The services' converters fill these in when they list or look up
 * entries.
 */
package com.welvevio.calibrecloud.cloud;

import java.util.HashMap;

public final class CloudFile implements Comparable {
	private boolean directory = false;
	private String path;
	private long size;
	private String revision;
	/**
	 * Extras start empty, and getExtra returns null for any name that was never put.
	 */
	private HashMap<String, String> extras = new HashMap<String, String>();

	public final String getPath() {
		return path;
	}

	public final void setSize(long size) {
		this.size = size;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final void putExtra(String name, String value) {
		extras.put(name, value);
	}

	public final void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public final void setRevision(String revision) {
		this.revision = revision;
	}

	public final boolean isDirectory() {
		return directory;
	}

	public final String getRevision() {
		return revision;
	}

	public final String getExtra(String name) {
		return extras.get(name);
	}

	/**
	 * Orders entries by path, ignoring case, so Collections.sort on a list of these sorts it
	 * alphabetically. A non-CloudFile argument throws ClassCastException, and a null path on
	 * either side throws NullPointerException.
	 */
	@Override
	public final int compareTo(Object obj) {
		CloudFile other = (CloudFile) obj;
		return path.compareToIgnoreCase(other.path);
	}

	public final long getSize() {
		return size;
	}
}
