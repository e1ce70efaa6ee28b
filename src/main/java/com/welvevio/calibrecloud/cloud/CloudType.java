/*
 * Lists the storage backends; CloudService.toJson saves each by ordinal.
 */
package com.welvevio.calibrecloud.cloud;

public enum CloudType {
	DropBox, GoogleDrive, Sample, Filesystem, Box, WebDAV, Cubby;

	public static CloudType[] cloneValues() {
		return values().clone();
	}
}
