// Stand-in for the Box Java SDK v2 BoxClient: keeps the account's files in the folder named by the box.root system property (default java.io.tmpdir/calibrecloud-box); ids are "0" for the root, else the path relative to it.
package com.box.boxjavalibv2;

import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.interfaces.IAuthData;
import com.box.boxjavalibv2.requests.requestobjects.BoxDefaultRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;
import java.io.*;
import java.nio.file.Path;
import java.util.*;

public class BoxClient {
	private IAuthData auth;

	public void authenticate(IAuthData auth) { this.auth = auth; }

	public boolean isAuthenticated() { return auth != null && auth.getAccessToken() != null; }

	// Tokens never expire here, so there is never a refresh to report.
	public void addOAuthRefreshListener(OAuthRefreshListener listener) {}

	public FoldersManager getFoldersManager() { return new FoldersManager(); }

	public FilesManager getFilesManager() { return new FilesManager(); }

	private static Path root() {
		File r = new File(System.getProperty("box.root", new File(System.getProperty("java.io.tmpdir"), "calibrecloud-box").getPath()));
		r.mkdirs();
		return r.toPath().toAbsolutePath().normalize();
	}

	private File locate(String id, boolean folder) throws AuthFatalFailureException, BoxServerException {
		if (!isAuthenticated()) throw new AuthFatalFailureException("Not authenticated");
		Path root = root(), p = "0".equals(id) ? root : id == null ? null : root.resolve(id).normalize();
		if (p == null || !p.startsWith(root) || !p.toFile().exists() || p.toFile().isDirectory() != folder)
			throw new BoxServerException("404 not_found: " + (folder ? "folder " : "file ") + id);
		return p.toFile();
	}

	private static Map<String, Object> values(File f) {
		Map<String, Object> m = new HashMap<>();
		Path rel = root().relativize(f.toPath().toAbsolutePath().normalize());
		m.put("id", rel.toString().isEmpty() ? "0" : rel.toString().replace(File.separatorChar, '/'));
		m.put("type", f.isDirectory() ? "folder" : "file");
		m.put("name", f.getName());
		m.put("size", f.isDirectory() ? 0.0 : (double) f.length());
		// The etag here changes with the file's modification time and length, whereas Box gives
		// each file version an etag assigned by its server.
		m.put("etag", Long.toHexString(f.lastModified()) + Long.toHexString(f.length()));
		return m;
	}

	public class FoldersManager {
		public BoxCollection getFolderItems(String id, BoxFolderRequestObject request)
				throws BoxRestException, BoxServerException, AuthFatalFailureException {
			File[] kids = locate(id, true).listFiles();
			if (kids == null) throw new BoxRestException("Cannot list folder " + id);
			Arrays.sort(kids);
			List<BoxTypedObject> page = new ArrayList<>();
			for (int i = Math.max(0, request.getOffset()); i < kids.length && page.size() < request.getLimit(); i++)
				page.add(new BoxTypedObject(values(kids[i])));
			return new BoxCollection(page);
		}
	}

	public class FilesManager {
		public BoxFile getFile(String id, BoxDefaultRequestObject request)
				throws BoxRestException, BoxServerException, AuthFatalFailureException {
			return new BoxFile(values(locate(id, false)));
		}

		public InputStream downloadFile(String id, BoxDefaultRequestObject request)
				throws BoxRestException, BoxServerException, AuthFatalFailureException {
			try {
				return new FileInputStream(locate(id, false));
			} catch (FileNotFoundException x) {
				throw new BoxRestException(x.toString());
			}
		}
	}
}
