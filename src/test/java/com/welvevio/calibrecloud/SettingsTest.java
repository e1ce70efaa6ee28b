/*
 * Drives the sample app from the main menu into the settings screen and checks that it shows four
 * preferences: one text field for the download folder and three checkboxes. It then ticks one
 * checkbox, leaves the screen, and checks that the main activity rebuilds its account manager and
 * reloads the library. fileKey tells a freshly copied database file apart from the old one by its
 * filesystem identity, not by its contents.
 */
package com.welvevio.calibrecloud;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.ListView;

import com.welvevio.calibrecloud.cloud.CloudService;
import com.welvevio.calibrecloud.cloud.CloudServiceManager;
import com.welvevio.calibrecloud.prefs.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Identifies the file now at this path; a copy put there in its place has another key. */
	private static Object fileKey(String path) {
		try {
			return Files.readAttributes(Paths.get(path), BasicFileAttributes.class).fileKey();
		} catch (java.io.IOException e) {
			// A missing or unreadable file gives null, and the final wait counts that as a
			// different key, since library.equals(null) is false.
			return null;
		}
	}

	@Test
	public void settingsFromTheMenuEditTheFourPreferencesAndTheLibraryIsFetchedAgainOnReturn() {
		AppDriver app = AppDriver.openSample();

		app.main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
				shadowOf(app.main).getOptionsMenu().findItem(R.id.settings));
		ShadowActivity.IntentForResult request = app.nextRequest();
		// The main activity starts settings for a result with code 4, and the later deliver call
		// hands that same code back.
		assertEquals(4, request.requestCode);
		SettingsActivity settings = app.run(request, SettingsActivity.class);
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListView list = settings.getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(screen.findPreference("DownloadFolder") instanceof EditTextPreference);
		String[] checkBoxes = {"SearchIncludesTags", "AllowSelfSignedSSL", "DownloadLocalFiles"};
		for (String key : checkBoxes) {
			assertTrue(key, screen.findPreference(key) instanceof CheckBoxPreference);
		}
		// The row index is searched for because the adapter's order is not tied to the keys;
		// findPreference was already checked non-null, so the loop finds a match.
		int row = 0;
		while (list.getAdapter().getItem(row) != screen.findPreference("SearchIncludesTags")) {
			row++;
		}
		// Clicking the row toggles the checkbox from its default of off to on, which the next line
		// reads back from the default shared preferences.
		list.performItemClick(null, row, row);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app.main).getBoolean("SearchIncludesTags", false));

		// Manager, service, database file identity and section array are captured before
		// returning, so the checks below can prove each one was replaced.
		CloudServiceManager before = app.main.cloudManager;
		CloudService account = before.getActiveService();
		Object library = fileKey(account.getLiveDbName());
		Object[] sections = app.main.bookListFragment.adapter.getSections();
		settings.finish();
		// The settings screen never sets a result, so RESULT_CANCELED comes back, and the main
		// activity still rebuilds its accounts.
		app.deliver(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

		assertNotSame(before, app.main.cloudManager);
		CloudService reread = app.main.cloudManager.getActiveService();
		assertNotSame(account, reread);
		assertEquals("Calibre Sample", reread.getPath());
		// The reload runs in the background, so the test polls until both the live database file
		// and the section array are new objects, and then waits for the sample's six books.
		AppDriver.waitFor(() -> !library.equals(fileKey(reread.getLiveDbName()))
				&& app.main.bookListFragment.adapter.getSections() != sections);
		app.waitForBooks(6);
	}
}
