package com.welvevio.calibrecloud;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.a.Utils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welvevio.calibrecloud.cloud.CloudService;
import com.welvevio.calibrecloud.cloud.DownloadCallback;
import com.welvevio.calibrecloud.folder.FolderListActivity;
import com.welvevio.calibrecloud.prefs.SettingsActivity;

import java.io.File;
import java.util.Random;

public class MainActivity extends CloudActivity implements DownloadCallback {
	BookListFragment bookListFragment;
	private String metadataName = "";

	public MainActivity() {
		Log.d("ILCC", "MainActivity instantiated");
	}

	private void setupContent() {
		setProgressBarIndeterminateVisibility(false);
		this.bookListFragment = new BookListFragment();

		getFragmentManager().beginTransaction()
				.replace(R.id.content_frame, bookListFragment).commit();

		// Show or hide ads depending on version
		if (!CalibreCloudApplication.isProVersion()) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
			if (layout == null) {
				Utils.addAd(this,
						(RelativeLayout) findViewById(R.id.main_layout));
			} else {
				Utils.addAd(this, layout);
			}
		}
	}

	@Override
	public final void onError(final String error) {
		Toast.makeText(getBaseContext(), getString(R.string.download_failed) + error,
				Toast.LENGTH_LONG).show();

		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public final void onSuccess(final String fileName, final String revision) {
		if (fileName != null && fileName.contains(metadataName)) {
			new DatabaseOpenTask(this)
					.execute(new File(getFilesDir(), fileName));
			cloudManager.getActiveService().setRevision(revision);
			cloudManager.saveServices();
		}
	}

	public final void refreshBooks(final boolean forceRefresh) {
		CloudService currentService = cloudManager.getActiveService();

		if (currentService != null && currentService.isLinked()
				&& currentService.getPath() == null) {
			startActivityForResult(new Intent(this, FolderListActivity.class),
					1);
		} else if (currentService != null && forceRefresh) {
			setProgressBarIndeterminateVisibility(true);
			Random random = new Random();

			metadataName = "metadata-" + random.nextInt() + ".db";

			currentService.downloadFile(currentService.getPath()
					+ File.separator + "metadata.db", metadataName, this);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent result) {
		if (requestCode == 1) {
			if (resultCode != Activity.RESULT_CANCELED && result != null) {
				Bundle bundle = result.getExtras();
				String path = bundle.getString("Path");

				if (path != null) {
					cloudManager.getActiveService().setPath(path);
					cloudManager.saveServices();
				}
			} else {
				if (cloudManager.getActiveService().getPath() == null) {
					cloudManager.removeService(cloudManager.getActiveService());
				}
			}
		} else if(requestCode == 4) {
			// Return from Settings
			resetCloudManager();
			refreshBooks(true);
		} else {
			super.onActivityResult(requestCode, resultCode, result);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupContent();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);

		setupContent();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;

		if (item.getItemId() == R.id.refresh) {
			refreshBooks(true);
			result = true;
		} else if (item.getItemId() == R.id.settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, 4);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (cloudManager != null && cloudManager.getActiveService() != null
				&& cloudManager.getActiveService().isLinked()) {
			refreshBooks(false);
			bookListFragment.setLibrary(cloudManager);
		}
		
		new DbUpdateCheckTask(this).execute();
	}
}
