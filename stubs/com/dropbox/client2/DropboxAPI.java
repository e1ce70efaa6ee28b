// Stand-in for the Dropbox SDK v1 DropboxAPI: keeps the account's files in the folder named by the dropbox.root system property (default java.io.tmpdir/calibrecloud-dropbox).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;
import java.io.*;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) { this.session = session; }

	public SESS_T getSession() { return session; }

	public static class Entry {
		public String path, rev;
		public boolean isDir, isDeleted;
		public long bytes;
		public List<Entry> contents;
	}

	public static class DropboxInputStream extends FilterInputStream {
		DropboxInputStream(InputStream in) { super(in); }
	}

	public static class DropboxFileInfo {
		private final Entry metadata;
		DropboxFileInfo(Entry metadata) { this.metadata = metadata; }
		public Entry getMetadata() { return metadata; }
	}

	private static Path root() {
		File r = new File(System.getProperty("dropbox.root", new File(System.getProperty("java.io.tmpdir"), "calibrecloud-dropbox").getPath()));
		r.mkdirs();
		return r.toPath().toAbsolutePath().normalize();
	}

	private File locate(String path, String rev, boolean file) throws DropboxException {
		if (!session.isLinked()) throw new DropboxException("Session is not linked");
		Path root = root(), p = root.resolve(path == null ? "" : path.replaceFirst("^/+", "")).normalize();
		File f = p.toFile();
		if (!p.startsWith(root) || !f.exists() || (file && f.isDirectory()) || (rev != null && !rev.equals(entry(f).rev)))
			throw new DropboxServerException(404, "Path not found: " + path);
		return f;
	}

	private static Entry entry(File f) {
		Entry e = new Entry();
		e.path = "/" + root().relativize(f.toPath().toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/');
		e.isDir = f.isDirectory();
		e.bytes = e.isDir ? 0 : f.length();
		e.rev = Long.toHexString(f.lastModified()) + Long.toHexString(e.bytes);
		return e;
	}

	/**
	 * fileLimit and hash are ignored here, so the listing is always returned in full; the Dropbox
	 * API answers an unchanged hash with 304 and a folder over the limit with an error.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File f = locate(path, rev, false);
		Entry e = entry(f);
		if (list && e.isDir) {
			File[] kids = f.listFiles();
			if (kids == null) throw new DropboxException("Cannot list " + path);
			e.contents = new ArrayList<>();
			for (File k : kids) e.contents.add(entry(k));
		}
		return e;
	}

	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
		try {
			return new DropboxInputStream(new FileInputStream(locate(path, rev, true)));
		} catch (IOException x) {
			throw new DropboxException(x.toString());
		}
	}

	public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		File f = locate(path, rev, true);
		Entry e = entry(f);
		try (InputStream in = new FileInputStream(f)) {
			long n = in.transferTo(os);
			os.flush();
			// The listener hears once, only after the whole copy, unlike the SDK, which reports
			// progress during the transfer.
			if (listener != null) listener.onProgress(n, n);
		} catch (IOException x) {
			throw new DropboxException(x.toString());
		}
		return new DropboxFileInfo(e);
	}
}
