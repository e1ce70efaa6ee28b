// Stand-in for the Google Drive v2 client Drive: keeps the account's files in the folder named by the drive.root system property (default java.io.tmpdir/calibrecloud-drive); the top folder's id is "root".
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Drive {
	static final String FOLDER = "application/vnd.google-apps.folder";
	private static final String STR = "'((?:[^'\\\\]|\\\\.)*)'";
	private static final Pattern TERM = Pattern.compile("\\s*(?:" + STR + "\\s+in\\s+parents|(\\w+)\\s*=\\s*(?:" + STR + "|(\\w+)))\\s*(?:and\\s+|$)");

	Drive() {}

	public static class Builder {
		/**
		 * The transport, JSON factory and credential are ignored here, unlike the real builder,
		 * which uses them to send authorized requests.
		 */
		public Builder(HttpTransport transport, GsonFactory jsonFactory, GoogleAccountCredential credential) {}

		public Drive build() { return new Drive(); }
	}

	public HttpRequestFactory getRequestFactory() { return new HttpRequestFactory(); }

	public Files files() { return new Files(); }

	private static Path root() {
		java.io.File r = new java.io.File(System.getProperty("drive.root", new java.io.File(System.getProperty("java.io.tmpdir"), "calibrecloud-drive").getPath()));
		r.mkdirs();
		return r.toPath().toAbsolutePath().normalize();
	}

	// Ids are "root" or the URL-encoded "/"-led path below the root, so they hold no quote.
	private static String id(Path root, Path p) {
		return p.equals(root) ? "root" : URLEncoder.encode("/" + root.relativize(p).toString().replace(java.io.File.separatorChar, '/'), UTF_8);
	}

	private static Path path(Path root, String id) {
		String rel = "root".equals(id) ? "/" : URLDecoder.decode(id, UTF_8);
		Path p = root.resolve(rel.substring(1)).normalize();
		return rel.startsWith("/") && p.startsWith(root) && p.toFile().isDirectory() ? p : null;
	}

	private static File toFile(Path root, Path p) {
		java.io.File f = p.toFile();
		File r = new File();
		r.put("id", id(root, p));
		r.put("title", f.getName());
		r.put("explicitlyTrashed", false);
		if (f.isDirectory()) {
			r.put("mimeType", FOLDER);
		} else {
			String type = URLConnection.guessContentTypeFromName(f.getName());
			r.put("mimeType", type == null ? "application/octet-stream" : type);
			r.put("fileSize", f.length());
			r.put("headRevisionId", Long.toHexString(f.lastModified()) + Long.toHexString(f.length()));
			r.put("downloadUrl", f.toURI().toString());
		}
		return r;
	}

	public class Files {
		public List list() { return new List(); }

		public class List {
			private String q, pageToken;
			private int maxResults = 100;

			public List setQ(String q) { this.q = q; return this; }

			public List setMaxResults(Integer maxResults) { this.maxResults = maxResults; return this; }

			public List setPageToken(String pageToken) { this.pageToken = pageToken; return this; }

			public String getPageToken() { return pageToken; }

			public FileList execute() throws IOException {
				String parent = null, title = null, mime = null, trashed = null, s = q == null ? "" : q.trim();
				Matcher m = TERM.matcher(s);
				for (int at = 0; at < s.length(); at = m.end()) {
					if (!m.region(at, s.length()).lookingAt()) throw new IOException("400 Invalid query: " + q);
					if (m.group(1) != null) { parent = unescape(m.group(1)); continue; }
					String v = m.group(3) != null ? unescape(m.group(3)) : m.group(4);
					switch (m.group(2)) {
						case "title" -> title = v;
						case "mimeType" -> mime = v;
						case "trashed" -> trashed = v;
						default -> throw new IOException("400 Unsupported query field: " + m.group(2));
					}
				}
				Path root = root(), dir = parent == null ? root : path(root, parent);
				java.util.List<File> items = new ArrayList<>();
				// A trashed = true query always gives an empty list here, as explicitlyTrashed is
				// always false, whereas Drive returns trashed files.
				if (dir != null && !"true".equals(trashed))
					try (Stream<Path> all = parent == null ? java.nio.file.Files.walk(root) : java.nio.file.Files.list(dir)) {
						for (Path p : (Iterable<Path>) all.filter(p -> !p.equals(root)).sorted()::iterator) {
							File f = toFile(root, p);
							if ((title == null || title.equals(f.getTitle())) && (mime == null || mime.equals(f.getMimeType()))) items.add(f);
						}
					}
				// Page tokens here are decimal item offsets, such as 100 after a first page of
				// 100, where Drive issues opaque tokens; a non-numeric token throws
				// NumberFormatException.
				int from = pageToken == null || pageToken.isEmpty() ? 0 : Integer.parseInt(pageToken), to = Math.min(items.size(), from + maxResults);
				return new FileList(items.subList(Math.min(from, to), to), to < items.size() ? String.valueOf(to) : null);
			}
		}
	}

	private static String unescape(String s) { return s.replaceAll("\\\\(.)", "$1"); }
}
