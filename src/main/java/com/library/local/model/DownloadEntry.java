package com.library.local.model;

import com.welvevio.calibrecloud.field.SyncState;

import java.io.File;
import java.util.Date;

/**
 * A row of the downloads database: one book file saved on this device.
 */
public final class DownloadEntry {
	private String name;
	private String path;
	private String revision;
	private Date downloadDate;

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getPath() {
		return path;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final void setRevision(String revision) {
		this.revision = revision;
	}

	public final void setDownloadDate(Date downloadDate) {
		this.downloadDate = downloadDate;
	}

	/**
	 * CLEAN while the downloaded file is still at its path, MISSING once it is gone
	 */
	public final SyncState getStatus() {
		return path != null && new File(path).exists() ? SyncState.CLEAN : SyncState.MISSING;
	}
}
