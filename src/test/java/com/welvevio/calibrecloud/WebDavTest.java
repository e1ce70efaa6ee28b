/*
 * Runs the WebDAV account flow against a real rclone WebDAV server on a loopback port, serving a
 * temporary folder that holds a sample Calibre library. One server is started before all tests and
 * stopped after them; the self-signed test starts its own HTTPS server with an openssl-made
 * certificate and stops it in a finally block. Each test picks WebDAV in the account chooser and
 * fills in the sign-in dialog. It then checks either that the dialog finishes and the library
 * opens, or that the dialog stays open with the matching error text. rclone and openssl must be on
 * the PATH.
 */
package com.welvevio.calibrecloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvevio.calibrecloud.cloud.CloudService;
import com.welvevio.calibrecloud.cloud.CloudServiceManager;
import com.welvevio.calibrecloud.cloud.CloudType;
import com.welvevio.calibrecloud.cloud.WebDAVAuthActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebDavTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Process server;
	private static File dir;
	private static String url;
	/**
	 * The cover bytes BackendsTest.library returned for the sample, passed to opensLibrary as the
	 * cover it should find.
	 */
	private static byte[] cover;

	private static int freePort() throws IOException {
		// Binding port 0 on loopback lets the system pick an unused port; the socket closes on
		// return so the server can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		dir = tmp.newFolder();
		// The library sits in a folder named "Calibre Library" under the served root, which is why
		// the tests open "/Calibre Library".
		cover = BackendsTest.library(new File(dir, "Calibre Library"));
		int port = freePort();
		url = "http://127.0.0.1:" + port;
		server = serve(port);
	}

	/** Serves the library folder over WebDAV on this loopback port, with these extra rclone options. */
	private static Process serve(int port, String... options) throws Exception {
		// The user reader and password secret are the credentials signIn types; the tests pass
		// "wrong" to get an authentication failure.
		List<String> command = new ArrayList<>(Arrays.asList("rclone", "serve", "webdav", dir.getPath(),
				"--addr", "127.0.0.1:" + port, "--user", "reader", "--pass", "secret"));
		command.addAll(Arrays.asList(options));
		// Output is discarded so that a full pipe buffer can never block rclone.
		Process rclone = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Connects every 50 ms for up to 15 seconds; the first connection that succeeds shows
		// rclone is listening, and the test fails if the process exits first or time runs out.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return rclone;
			} catch (IOException e) {
				assertTrue("rclone did not start", rclone.isAlive() && System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws InterruptedException {
		stop(server);
	}

	private static void stop(Process rclone) throws InterruptedException {
		rclone.destroy();
		// destroy asks for a normal exit; if the process is still running after 5 seconds it is
		// killed forcibly.
		if (!rclone.waitFor(5, TimeUnit.SECONDS)) rclone.destroyForcibly();
	}

	private static WebDAVAuthActivity signInDialog(AppDriver app, IntentForResult request) {
		// The WebDAV sign-in dialog is started with request code 5001.
		assertEquals(5001, request.requestCode);
		return app.run(request, WebDAVAuthActivity.class);
	}

	/** Types the credentials, presses OK and waits until the connection check has answered. */
	private static Button signIn(WebDAVAuthActivity dialog, String server, String password) {
		((EditText) dialog.findViewById(R.id.url)).setText(server);
		((EditText) dialog.findViewById(R.id.username)).setText("reader");
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		Button ok = dialog.findViewById(R.id.ok);
		// The click disables OK while the connection check runs; the wait ends when the dialog
		// finishes on success or OK is enabled again on failure.
		ok.performClick();
		assertFalse(ok.isEnabled());
		AppDriver.waitFor(() -> dialog.isFinishing() || ok.isEnabled());
		return ok;
	}

	@Test
	public void signsInKeepsTheCredentialsEncryptedAndOpensTheLibrary() throws IOException {
		AppDriver app = new AppDriver();
		app.chooseAccount(CloudType.WebDAV);
		IntentForResult request = app.nextRequest();
		WebDAVAuthActivity dialog = signInDialog(app, request);
		signIn(dialog, url, "secret");
		assertTrue(dialog.isFinishing());
		app.deliver(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		Map<String, ?> stored = app.main.getSharedPreferences("WebDAV", Context.MODE_PRIVATE).getAll();
		// Exactly three values are stored, and none may contain the user name, password or host in
		// plain text.
		assertEquals(3, stored.size());
		for (Object value : stored.values())
			assertFalse(value.toString().matches(".*(reader|secret|127\\.0\\.0\\.1).*"));
		BackendsTest.opensLibrary(app, "/Calibre Library", cover);
		CloudService account = app.main.cloudManager.getActiveService();
		// getFile keeps the full path as given, including the library folder.
		assertEquals("/Calibre Library/metadata.db", account.getFile("/Calibre Library/metadata.db").getPath());

		// a cover missing on the server is drawn from the title, not read from the server's error page
		String missing = "Jane Austen/Pride and Prejudice (1)/cover.jpg";
		// The title is registered so that the downloader has text to draw a cover from; the server
		// has no such file and answers with an error page.
		BookPathCache titles = new BookPathCache(app.main.cloudManager);
		titles.putTitle(missing, "Pride and Prejudice");
		try (InputStream in = new CoverImageDownloader(app.main).getStream(missing, titles)) {
			// The stream must start with the PNG signature bytes 0x89 'P' 'N' 'G'.
			assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(in.readAllBytes(), 4));
		}
	}

	/**
	 * After a failure the dialog stays open, OK is enabled again, and the error view shows exactly
	 * the given string resource.
	 */
	private static void assertError(WebDAVAuthActivity dialog, Button ok, int message) {
		TextView error = dialog.findViewById(R.id.webdav_error);
		assertFalse(dialog.isFinishing());
		assertTrue(ok.isEnabled());
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(dialog.getString(message), error.getText().toString());
	}

	@Test
	public void wrongPasswordOrUnreachableServerKeepsTheDialogOpen() throws IOException {
		AppDriver app = new AppDriver();
		app.chooseAccount(CloudType.WebDAV);
		WebDAVAuthActivity dialog = signInDialog(app, app.nextRequest());
		// The same dialog is reused: a wrong password gives the authentication error, then a
		// freshly freed port with nothing listening gives the connection error.
		assertError(dialog, signIn(dialog, url, "wrong"), R.string.webdav_auth_error);
		assertError(dialog, signIn(dialog, "http://127.0.0.1:" + freePort(), "secret"), R.string.webdav_connect_error);
	}

	@Test
	public void selfSignedCertificateIsTrustedOnlyWhenTheSettingAllowsIt() throws Exception {
		File key = tmp.newFile("key.pem"), cert = tmp.newFile("cert.pem");
		Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
				"-subj", "/CN=127.0.0.1", "-keyout", key.getPath(), "-out", cert.getPath()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, openssl.waitFor());
		int port = freePort();
		Process https = serve(port, "--cert", cert.getPath(), "--key", key.getPath());
		try {
			AppDriver app = new AppDriver();
			app.chooseAccount(CloudType.WebDAV);
			IntentForResult request = app.nextRequest();
			WebDAVAuthActivity dialog = signInDialog(app, request);
			String secure = "https://127.0.0.1:" + port;
			// AllowSelfSignedSSL is off at first, so the HTTPS check fails as a connection error;
			// after the setting is turned on, the same dialog succeeds.
			assertError(dialog, signIn(dialog, secure, "secret"), R.string.webdav_connect_error);
			PreferenceManager.getDefaultSharedPreferences(app.main).edit().putBoolean("AllowSelfSignedSSL", true).commit();
			signIn(dialog, secure, "secret");
			assertTrue(dialog.isFinishing());
			app.deliver(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
			BackendsTest.opensLibrary(app, "/Calibre Library", cover);

			// switched off again, neither the account nor a new sign-in trusts the certificate any more
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.main);
			prefs.edit().putBoolean("AllowSelfSignedSSL", false).commit();
			// Each new CloudServiceManager reads the setting again, so the stored account's
			// listing gives null while it is off and a result while it is on.
			assertNull(new CloudServiceManager(app.main).getActiveService().listFiles("/"));
			prefs.edit().putBoolean("AllowSelfSignedSSL", true).commit();
			assertNotNull(new CloudServiceManager(app.main).getActiveService().listFiles("/"));
			prefs.edit().putBoolean("AllowSelfSignedSSL", false).commit();
			WebDAVAuthActivity again = Robolectric.buildActivity(WebDAVAuthActivity.class).setup().get();
			assertError(again, signIn(again, secure, "secret"), R.string.webdav_connect_error);
		} finally {
			// The HTTPS server is stopped even when an assertion fails, while the shared HTTP
			// server keeps running for the other tests.
			stop(https);
		}
	}
}
