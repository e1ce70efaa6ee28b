/*
 * Shows a busy placeholder from folder_list_busy_frag, which FolderListActivity puts into its
 * content frame while a folder scan runs.
 */
package com.welvevio.calibrecloud.folder;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvevio.calibrecloud.R;

public final class BusyFragment extends Fragment {

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.folder_list_busy_frag,
				container, false);

		return layout;
	}
}
