// Stand-in for the Google Drive v2 model File: a map of the file's fields.
package com.google.api.services.drive.model;

import java.util.HashMap;

public class File extends HashMap<String, Object> {
	public String getId() { return (String) get("id"); }

	public String getTitle() { return (String) get("title"); }

	public String getMimeType() { return (String) get("mimeType"); }

	public Long getFileSize() { return (Long) get("fileSize"); }

	public String getDownloadUrl() { return (String) get("downloadUrl"); }

	public String getHeadRevisionId() { return (String) get("headRevisionId"); }

	public Boolean getExplicitlyTrashed() { return (Boolean) get("explicitlyTrashed"); }
}
