/*
 * Tests when the main activity fetches metadata.db again after it comes back to the front. The
 * library is a real file in external storage, read through a Filesystem account. The test reads
 * the private metadataName through reflection before and after each resume and treats a changed
 * name as a new fetch, while it sets the "LastDBUpdateCheck" preference to simulate time gone by.
 * The steps run in order and build on each other: an immediate resume, a changed file checked 23
 * hours ago, the same at 25 hours, then a deleted local copy and then an emptied one.
 */
package com.welvevio.calibrecloud;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.welvevio.calibrecloud.cloud.CloudService;
import com.welvevio.calibrecloud.cloud.CloudType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DailyCheckTest {
	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600000L;
	private AppDriver app;

	/** The name MainActivity.refreshBooks gave the last metadata.db it asked the account for. */
	private String lastFetch() throws Exception {
		Field name = MainActivity.class.getDeclaredField("metadataName");
		name.setAccessible(true);
		return (String) name.get(app.main);
	}

	/** Brings MainActivity back to the front and lets the check it starts there finish. */
	private void resume() {
		// Pausing and resuming starts the check. AsyncTask's SERIAL_EXECUTOR runs one task at a
		// time in the order queued, so the countdown queued here runs only after tasks queued
		// earlier, such as that check, have finished.
		app.controller.pause().resume();
		CountDownLatch checked = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
		AppDriver.waitFor(() -> checked.getCount() == 0);
	}

	@Test
	public void theLibraryIsFetchedAgainOnlyWhenItChangedAfterADayOrTheLocalCopyIsGone() throws Exception {
		// findFolder must settle on this file's parent folder, as the path assertion further down
		// confirms.
		File remote = new File(Environment.getExternalStorageDirectory(), "Calibre Library/metadata.db");
		AppDriver.copySample("metadata.db", remote);
		app = new AppDriver();
		app.chooseAccount(CloudType.Filesystem);
		app.findFolder();
		app.waitForBooks(6);
		CloudService account = app.main.cloudManager.getActiveService();
		assertEquals(remote.getParent(), account.getPath());
		String revision = account.getFile(remote.getPath()).getRevision();
		// Waits until the account has stored the revision of the first fetch, so the later steps
		// compare against a known value.
		AppDriver.waitFor(() -> revision.equals(account.getRevision()));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.main);
		File local = new File(account.getLiveDbName());

		String fetch = lastFetch();
		long start = System.currentTimeMillis();
		resume();
		// A resume right after loading fetches nothing, but it still records the time of the
		// check.
		assertEquals(fetch, lastFetch());
		assertTrue(prefs.getLong("LastDBUpdateCheck", 0) >= start);

		// Moving the modification time forward a minute must produce a new revision, which
		// assertNotEquals confirms before the later steps depend on it.
		assertTrue(remote.setLastModified(remote.lastModified() + 60000));
		String changed = account.getFile(remote.getPath()).getRevision();
		assertNotEquals(revision, changed);
		// The last check is 23 hours old, so even though the file changed, no fetch happens and
		// the stored revision stays the old one.
		prefs.edit().putLong("LastDBUpdateCheck", System.currentTimeMillis() - 23 * HOUR).apply();
		resume();
		assertEquals(fetch, lastFetch());
		assertEquals(revision, account.getRevision());

		// The last check is 25 hours old and the file has changed, so the library is fetched again
		// and the new revision is stored.
		prefs.edit().putLong("LastDBUpdateCheck", System.currentTimeMillis() - 25 * HOUR).apply();
		start = System.currentTimeMillis();
		resume();
		assertNotEquals(fetch, lastFetch());
		AppDriver.waitFor(() -> changed.equals(account.getRevision()));
		assertTrue(prefs.getLong("LastDBUpdateCheck", 0) >= start);
		// The revision is also kept in the saved account JSON; with one account chosen, the first
		// entry of the set is the one read.
		assertEquals(changed, new org.json.JSONObject(prefs.getStringSet("CloudServices", null).iterator().next())
				.getString("revision"));

		fetch = lastFetch();
		// A missing local copy triggers a fetch even though the last check was just stamped and
		// the revision has not changed.
		assertTrue(local.delete());
		resume();
		assertNotEquals(fetch, lastFetch());
		AppDriver.waitFor(() -> local.length() > 0);

		fetch = lastFetch();
		// Truncating the local copy to zero bytes counts as gone too, and it is fetched again.
		new java.io.FileOutputStream(local).close();
		resume();
		assertNotEquals(fetch, lastFetch());
		AppDriver.waitFor(() -> local.length() > 0);
	}
}
