/*
 * This is the callback through which the folder list reports a chosen path.
 */
package com.welvevio.calibrecloud.folder;

public interface FolderSelectListener {
	void onFolderSelected(String folder);
}
