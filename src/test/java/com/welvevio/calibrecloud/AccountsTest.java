/*
 * Robolectric tests of how accounts are kept across starts. The active account survives a restart,
 * and removing accounts falls back to the one added earlier and then to none. An old single-path
 * preference is turned into an account, and cancelling sign-in drops the new account. State checks
 * build a fresh CloudServiceManager on the same context, so they see what was saved, not what one
 * instance holds in memory.
 */
package com.welvevio.calibrecloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welvevio.calibrecloud.cloud.CloudService;
import com.welvevio.calibrecloud.cloud.CloudServiceManager;
import com.welvevio.calibrecloud.cloud.CloudType;
import com.welvevio.calibrecloud.cloud.DropboxService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * This is the application context the app itself uses, so preferences written through prefs
	 * are the ones MainActivity and CloudServiceManager read.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * peek leaves the request queued. The test passes only if MainActivity's next request for a
	 * result targets the account chooser.
	 */
	private static void assertAsksForAnAccount(AppDriver app) {
		assertEquals(SelectCloudActivity.class.getName(),
				shadowOf(app.main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aNewStartRestoresTheSavedActiveAccount() {
		AppDriver app = AppDriver.openSample();
		// The first activity is fully destroyed before another is built, so the restored account
		// must come from storage.
		app.controller.pause().stop().destroy();

		AppDriver again = new AppDriver();
		// No pending request shows the saved account was complete enough that MainActivity asked
		// for neither a chooser nor a folder finder.
		assertNull(again.nextRequest());
		CloudService account = again.main.cloudManager.getActiveService();
		assertEquals(CloudType.Sample, account.getType());
		assertEquals("Calibre Sample", account.getPath());
		assertEquals("1", account.getRevision());
		// The restored account's database path is metadata-<type>.db in the files directory, here
		// metadata-Sample.db.
		assertEquals(new File(context.getFilesDir(), "metadata-Sample.db").getAbsolutePath(), account.getLiveDbName());
		again.waitForBooks(6);
	}

	/**
	 * Adds an account of this type and makes it active. Its id is the type's name and its database
	 * is <type>.db in the files directory, e.g. Filesystem.db, so two types never share a file.
	 */
	private CloudService add(CloudServiceManager manager, CloudType type, String path) {
		CloudService service = manager.createService(type);
		service.setAccountId(type.name());
		service.setPath(path);
		service.setLiveDbName(new File(context.getFilesDir(), type.name() + ".db").getAbsolutePath());
		manager.addService(service);
		manager.setActiveService(service);
		return service;
	}

	@Test
	public void removingTheActiveAccountFallsBackToThePreviousOneThenToNone() {
		// After both adds, Sample is active and Filesystem is the one added before it.
		CloudServiceManager manager = new CloudServiceManager(context);
		add(manager, CloudType.Filesystem, "/books");
		add(manager, CloudType.Sample, "Calibre Sample");

		CloudServiceManager restored = new CloudServiceManager(context);
		assertEquals(2, restored.getServices().length);
		assertEquals(CloudType.Sample, restored.getActiveService().getType());
		// Removing the active account makes the earlier one active, and the next fresh manager
		// shows that this choice was saved.
		restored.removeService(restored.getActiveService());
		assertEquals(CloudType.Filesystem, restored.getActiveService().getType());

		restored = new CloudServiceManager(context);
		assertEquals(1, restored.getServices().length);
		CloudService fallback = restored.getActiveService();
		assertEquals(CloudType.Filesystem, fallback.getType());
		assertEquals("/books", fallback.getPath());
		// Removing an account that was created but never added leaves the active account
		// unchanged.
		restored.removeService(restored.createService(CloudType.Sample));
		assertEquals(fallback, restored.getActiveService());
		// Once the last account is removed there is no active account, and a fresh manager finds
		// zero saved accounts.
		restored.removeService(fallback);
		assertNull(restored.getActiveService());
		assertEquals(0, new CloudServiceManager(context).getServices().length);
	}

	@Test
	public void theOldCalibrePathBecomesTheActiveDropboxAccount() {
		// The old key is written before MainActivity is built, so start-up finds it and makes a
		// DropBox account with that path.
		prefs.edit().putString("CalibrePath", "/Apps/Calibre Library").commit();
		AppDriver app = new AppDriver();
		assertNull(app.nextRequest());
		CloudService account = app.main.cloudManager.getActiveService();
		assertTrue(account instanceof DropboxService);
		assertEquals("DropBox", account.getAccountId());
		assertEquals("/Apps/Calibre Library", account.getPath());
		// The old key is deleted once it has been turned into an account.
		assertFalse(prefs.contains("CalibrePath"));

		CloudService restored = new CloudServiceManager(context).getActiveService();
		assertTrue(restored instanceof DropboxService);
		assertEquals("/Apps/Calibre Library", restored.getPath());
		assertEquals(new File(context.getFilesDir(), "metadata-DropBox.db").getAbsolutePath(), restored.getLiveDbName());
	}

	@Test
	public void cancellingSignInRemovesTheNewAccountAndAsksForOneAgain() {
		AppDriver app = new AppDriver();
		app.chooseAccount(CloudType.Box);
		ShadowActivity.IntentForResult signIn = app.nextRequest();
		assertEquals(5000, signIn.requestCode);
		// RESULT_CANCELED with no data is how a user backing out of sign-in reaches MainActivity.
		app.deliver(signIn, Activity.RESULT_CANCELED, null);
		assertNull(app.main.cloudManager.getActiveService());
		assertAsksForAnAccount(app);
	}
}
