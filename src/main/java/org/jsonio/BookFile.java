package org.jsonio;

import com.welvevio.calibrecloud.cloud.CloudFile;
import com.welvevio.calibrecloud.field.SyncState;

import java.io.File;
import java.util.Locale;

/**
 * One format of a book, as a row of Calibre's data table: the file is
 * <code>folder/name.extension</code> inside the library, with the extension in lower case.
 */
public final class BookFile {
	private final String folder;
	private final String name;
	private final String extension;
	private final long size;
	private SyncState status = SyncState.MISSING;
	private String cachePath = null;
	private int position;
	private CloudFile metadata = null;

	public BookFile(String folder, String name, String extension, long size) {
		this.folder = folder;
		this.name = name;
		this.extension = extension;
		this.size = size;
	}

	public final String getName() {
		return name;
	}

	/**
	 * The format as Calibre stores it, e.g. EPUB
	 */
	public final String getExtension() {
		return extension;
	}

	public final long getSize() {
		return size;
	}

	/**
	 * The file name for local storage; characters that file systems refuse become '_'.
	 */
	public final String getSafeName() {
		return getFileName().replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/**
	 * The path of the file inside the library folder
	 */
	public final String getPath() {
		return folder + File.separator + getFileName();
	}

	private String getFileName() {
		return name + "." + extension.toLowerCase(Locale.US);
	}

	public final String getMimeType() {
		String ext = extension.toUpperCase(Locale.US);
		if ("EPUB".equals(ext)) {
			return "application/epub+zip";
		} else if ("MOBI".equals(ext) || "AZW".equals(ext)) {
			return "application/x-mobipocket-ebook";
		} else if ("PDF".equals(ext)) {
			return "application/pdf";
		} else if ("TXT".equals(ext)) {
			return "text/plain";
		} else if ("HTML".equals(ext)) {
			return "text/html";
		} else if ("ZIP".equals(ext)) {
			return "application/zip";
		}
		return "application/octet-stream";
	}

	public final SyncState getStatus() {
		return status;
	}

	public final void setStatus(SyncState status) {
		this.status = status;
	}

	public final String getCachePath() {
		return cachePath;
	}

	public final void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	/**
	 * The view id of this format's row in the detail screen
	 */
	public final int getPosition() {
		return position;
	}

	public final void setPosition(int position) {
		this.position = position;
	}

	/**
	 * The account's listing entry for this file; null while it has not been looked up
	 */
	public final CloudFile getMetadata() {
		return metadata;
	}
}
