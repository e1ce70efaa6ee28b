/*
 * Lets the user pick a calibre library folder on the active cloud service and returns it as the
 * "Path" extra. The first scan of the service's root starts once the window gains focus. Selecting
 * a folder or going back shows the busy fragment and starts a GuessDirectoryTask on the new path.
 * The task fills the shared folders list and hands its result to onScanResult, which either
 * finishes with the found path or shows that list in a FolderListFragment. The finished flag keeps
 * late task results from acting on a closing activity.
 */
package com.welvevio.calibrecloud.folder;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.welvevio.calibrecloud.R;
import com.welvevio.calibrecloud.cloud.CloudServiceManager;

import java.io.File;
import java.util.ArrayList;

public class FolderListActivity extends Activity implements FolderSelectListener {

	/**
	 * These fields are package-private so GuessDirectoryTask can read the service and rootPath and
	 * replace folders directly.
	 */
	CloudServiceManager cloudManager;
	ArrayList<CharSequence> folders = new ArrayList<CharSequence>();
	private String currentPath = "/";
	String rootPath = currentPath;
	/**
	 * Set before finish so a scan still running does not deliver its result.
	 */
	boolean finished = false;

	private FolderListFragment folderFragment;
	private BusyFragment busyFragment;

	private void initCloud() {
		busyFragment = new BusyFragment();
		cloudManager = new CloudServiceManager(this);
		// Scans start from the service's own root path rather than "/".
		rootPath = cloudManager.getActiveService().getRootPath();
		currentPath = rootPath;
	}

	private void showBusyFragment() {
		getFragmentManager().beginTransaction()
		.replace(R.id.content_frame, busyFragment).commit();
	}
	
	/**
	 * A null path means no single library was found, so the folders collected by the scan are
	 * shown for the user to choose.
	 */
	public final void onScanResult(final String calibreDirectory) {
		if (calibreDirectory != null) {
			Bundle bundle = new Bundle();
			bundle.putString("Path", calibreDirectory);
			Intent result = new Intent();
			result.putExtras(bundle);
			finished = true;
			setResult(RESULT_OK, result);
			finish();
		} else {
			Bundle bundle = new Bundle();
			bundle.putCharSequenceArrayList("Folders", folders);

			folderFragment = new FolderListFragment();
			folderFragment.setArguments(bundle);
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, folderFragment).commit();
		}
	}

	@Override
	public final void onFolderSelected(String path) {
		currentPath = path;

		showBusyFragment();

		new GuessDirectoryTask(this, getIntent().getBooleanExtra(
				"ScanSubdirectories", true)).execute(path);
	}

	@Override
	public void onBackPressed() {
		showBusyFragment();

		// This moves up one level: "/books/calibre" becomes "/books", while "/" has no parent and
		// cancels the picker.
		File file = new File(currentPath);
		File parent = file.getParentFile();
		if (parent == null) {
			finished = true;
			setResult(RESULT_CANCELED, null);
			finish();
		} else {
			currentPath = parent.getAbsolutePath();
			new GuessDirectoryTask(this, getIntent().getBooleanExtra(
					"ScanSubdirectories", true)).execute(currentPath);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recreating the service manager also resets currentPath to the root.
		initCloud();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_list);
		initCloud();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only the initial root scan starts here, while nothing has been listed yet.
		if (hasFocus && (rootPath.equals(currentPath)) && folders.size() == 0) {
			showBusyFragment();

			new GuessDirectoryTask(this, getIntent().getBooleanExtra(
					"ScanSubdirectories", true)).execute(currentPath);
		}
	}

}
