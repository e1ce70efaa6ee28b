/*
 * Robolectric tests that each account type signs in and opens a Calibre library, and that the
 * folder finder lists, enters and picks folders. For a remote type, a test names a temporary
 * folder in a system property such as dropbox.root and writes a small library there with library.
 * It then expects the account to see that library at /Calibre Library. AppDriver plays the
 * system's part: choose the account, finish sign-in, run the folder finder, then check that six
 * books load and that one cover's bytes come back unchanged. clearRoots removes the properties
 * after each test.
 */
package com.welvevio.calibrecloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.welvevio.calibrecloud.cloud.CloudType;
import com.welvevio.calibrecloud.cloud.WebDAVAuthActivity;
import com.welvevio.calibrecloud.field.Book;
import com.welvevio.calibrecloud.folder.FolderListActivity;
import com.welvevio.calibrecloud.folder.FolderListFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackendsTest {
	/**
	 * The one book file copied besides metadata.db. The path is relative to the library folder and
	 * is also the entry read from the sample zip.
	 */
	static final String COVER = "Arthur Conan Doyle/A Study in Scarlet (2)/cover.jpg";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a tiny library into dir: the sample's metadata.db and one book's cover, whose bytes it returns. */
	static byte[] library(File dir) throws IOException {
		AppDriver.copySample("metadata.db", new File(dir, "metadata.db"));
		// Only this cover is written, and its bytes are returned so opensLibrary can compare them
		// with what the account serves.
		return AppDriver.copySample(COVER, new File(dir, COVER));
	}

	/** After the folder finder detects folder, the list fills with the sample's books and a cover comes from the account. */
	static void opensLibrary(AppDriver app, String folder, byte[] cover) throws IOException {
		// findFolder runs the finder and delivers its result, after which the active account's
		// path must equal folder. That is /Calibre Library for a remote root, or the absolute path
		// for local files.
		app.findFolder();
		assertEquals(folder, app.main.cloudManager.getActiveService().getPath());
		app.waitForBooks(6);
		// The book is found by title rather than by row. If no title matches, book stays null and
		// the cover lookup below fails.
		Book book = null;
		for (int i = 0; i < 6; i++) {
			Book b = (Book) app.main.bookListFragment.adapter.getItem(i);
			if ("A Study in Scarlet".equals(b.getTitle())) book = b;
		}
		// The cover is read through the app's own downloader and compared byte for byte with the
		// bytes library wrote.
		try (InputStream in = new CoverImageDownloader(app.main)
				.getStream(book.getCoverUrl(), new BookPathCache(app.main.cloudManager))) {
			assertArrayEquals(cover, in.readAllBytes());
		}
	}

	/**
	 * Creates a fresh temporary folder and stores its path in the given property, returning the
	 * folder so a library can be written into it.
	 */
	private File root(String property) throws IOException {
		File root = tmp.newFolder();
		System.setProperty(property, root.getPath());
		return root;
	}

	/**
	 * System properties outlive a single test, so each root is cleared to keep one test's folder
	 * out of the next.
	 */
	@After
	public void clearRoots() {
		for (String property : new String[] {"dropbox.root", "box.root", "drive.root"}) System.clearProperty(property);
	}

	/**
	 * Chooses a DropBox account and checks that it is unlinked until a pause and resume. The
	 * finder request is read only after that.
	 */
	private static AppDriver dropbox() {
		AppDriver app = new AppDriver();
		app.chooseAccount(CloudType.DropBox);
		assertFalse(app.main.cloudManager.getActiveService().isLinked());
		// Linking completes on the resume that follows sign-in, so a pause and resume is enough
		// here.
		app.controller.pause().resume();
		assertTrue(app.main.cloudManager.getActiveService().isLinked());
		return app;
	}

	@Test
	public void dropboxSignsInOnResumeAndOpensTheLibrary() throws IOException {
		byte[] cover = library(new File(root("dropbox.root"), "Calibre Library"));
		opensLibrary(dropbox(), "/Calibre Library", cover);
	}

	@Test
	public void boxSignsInThroughOAuthAndOpensTheLibrary() throws IOException {
		byte[] cover = library(new File(root("box.root"), "Calibre Library"));
		AppDriver app = new AppDriver();
		app.chooseAccount(CloudType.Box);
		IntentForResult signIn = app.nextRequest();
		assertEquals(5000, signIn.requestCode);
		// The sign-in activity named by the request runs to completion, and its own result code
		// and intent are handed back to MainActivity.
		OAuthActivity oauth = app.run(signIn, OAuthActivity.class);
		app.deliver(signIn, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
		opensLibrary(app, "/Calibre Library", cover);
	}

	@Test
	public void googleDriveSignsInWithThePickedAccountAndOpensTheLibrary() throws IOException {
		byte[] cover = library(new File(root("drive.root"), "Calibre Library"));
		AppDriver app = new AppDriver();
		// The account is added to the account manager first, so the name returned by the picker
		// refers to an existing account.
		shadowOf(AccountManager.get(app.main)).addAccount(new Account("reader@example.com", "com.google"));
		app.chooseAccount(CloudType.GoogleDrive);
		IntentForResult picker = app.nextRequest();
		assertEquals(3000000, picker.requestCode);
		// Returning the account name with RESULT_OK is how the picker answers; the app signs in
		// with that name.
		app.deliver(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "reader@example.com"));
		opensLibrary(app, "/Calibre Library", cover);
	}

	@Test
	public void localFilesOpenTheLibraryOnExternalStorage() throws IOException {
		// Local files are read straight from external storage, so the expected path is this
		// folder's absolute path.
		File folder = new File(Environment.getExternalStorageDirectory(), "Calibre Library");
		byte[] cover = library(folder);
		AppDriver app = new AppDriver();
		app.chooseAccount(CloudType.Filesystem);
		opensLibrary(app, folder.getAbsolutePath(), cover);
	}

	@Test
	public void cubbyAsksForTheCredentialsOfItsFixedServer() {
		AppDriver app = new AppDriver();
		app.chooseAccount(CloudType.Cubby);
		IntentForResult signIn = app.nextRequest();
		// This type signs in through WebDAVAuthActivity with code 5001. Its URL field comes
		// prefilled and hidden, so the user only enters credentials.
		assertEquals(5001, signIn.requestCode);
		WebDAVAuthActivity dialog = app.run(signIn, WebDAVAuthActivity.class);
		TextView url = dialog.findViewById(R.id.url);
		assertEquals("https://webdav.cubby.com", url.getText().toString());
		assertEquals(View.GONE, url.getVisibility());
		assertEquals(dialog.getString(R.string.cubby), ((TextView) dialog.findViewById(R.id.service_label)).getText().toString());
	}

	/**
	 * Returns the finder's folder list only while a FolderListFragment with a view is shown, and
	 * otherwise null, so waitForFolders keeps polling between screens.
	 */
	private static ListView folderList(FolderListActivity finder) {
		Fragment shown = finder.getFragmentManager().findFragmentById(R.id.content_frame);
		return shown instanceof FolderListFragment && shown.getView() != null
				? (ListView) shown.getView().findViewById(R.id.folder_list) : null;
	}

	private static void waitForFolders(FolderListActivity finder, String... folders) {
		AppDriver.idle();
		AppDriver.waitFor(() -> {
			ListView list = folderList(finder);
			List<Object> shown = new ArrayList<>();
			// Rows with a negative item id are skipped, so only folder entries take part in the
			// comparison.
			for (int i = 0; list != null && i < list.getCount(); i++)
				if (list.getItemIdAtPosition(i) >= 0) shown.add(list.getItemAtPosition(i));
			// Order matters. With no folders given, this waits for a shown list with no folder
			// rows.
			return list != null && shown.equals(Arrays.asList(folders));
		});
	}

	/**
	 * Clicks each row whose item equals folder. If nothing matches, no click happens and the next
	 * wait times out.
	 */
	private static void pick(FolderListActivity finder, String folder) {
		ListView list = folderList(finder);
		for (int i = 0; i < list.getCount(); i++)
			if (folder.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
	}

	private static FolderListActivity startFinder(IntentForResult request) {
		// Builds the finder from MainActivity's request and gives its window focus, as
		// AppDriver.findFolder does.
		return Robolectric.buildActivity(FolderListActivity.class, request.intent).setup().windowFocusChanged(true).get();
	}

	@Test
	public void folderFinderListsFoldersWhenNoneIsDetected() throws IOException {
		File root = root("dropbox.root");
		// Books holds a library and Calibre Old is empty, so the finder detects no library at the
		// top and lists both folders.
		library(new File(root, "Books"));
		new File(root, "Calibre Old").mkdir();
		AppDriver app = dropbox();
		IntentForResult request = app.nextRequest();
		FolderListActivity finder = startFinder(request);
		waitForFolders(finder, "/Books", "/Calibre Old");
		// Entering the empty folder shows no folder rows, and back returns to the top-level list.
		pick(finder, "/Calibre Old");
		waitForFolders(finder);
		finder.onBackPressed();
		waitForFolders(finder, "/Books", "/Calibre Old");
		// Unlike the empty folder, picking /Books finishes the finder, and its path becomes the
		// account's path.
		pick(finder, "/Books");
		AppDriver.waitFor(finder::isFinishing);
		app.deliver(request, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
		assertEquals("/Books", app.main.cloudManager.getActiveService().getPath());
	}

	@Test
	public void backAtTheTopCancelsTheFinderAndDropsTheAccount() throws IOException {
		// A single empty folder is not a library, so the finder lists it instead of finishing.
		new File(root("dropbox.root"), "Books").mkdir();
		AppDriver app = dropbox();
		IntentForResult request = app.nextRequest();
		FolderListActivity finder = startFinder(request);
		waitForFolders(finder, "/Books");
		// Back at the top level finishes the finder with RESULT_CANCELED, and delivering that
		// result leaves no active account.
		finder.onBackPressed();
		assertTrue(finder.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(finder).getResultCode());
		app.deliver(request, Activity.RESULT_CANCELED, shadowOf(finder).getResultIntent());
		assertNull(app.main.cloudManager.getActiveService());
	}
}
