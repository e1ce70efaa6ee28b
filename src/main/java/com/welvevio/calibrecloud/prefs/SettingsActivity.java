package com.welvevio.calibrecloud.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.welvevio.calibrecloud.R;

/**
 * Edits the preferences the app reads: DownloadFolder, SearchIncludesTags, AllowSelfSignedSSL and
 * DownloadLocalFiles.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
