/*
 * Lists the folder paths given in its "Folders" argument and reports a tapped row's path to the
 * host activity through FolderSelectListener.
 */
package com.welvevio.calibrecloud.folder;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvevio.calibrecloud.R;

import java.util.ArrayList;

public final class FolderListFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private Context context;
	private FolderListAdapter adapter;

	private FolderSelectListener listener = null;

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement FolderSelectListener leaves listener null.
		if (activity instanceof FolderSelectListener) {
			listener = (FolderSelectListener) activity;
		}
	}

	private ListView listView;

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.folder_list_frag, container,
				false);

		context = container.getContext();

		Bundle bundle = getArguments();

		// The host must set the "Folders" argument before the fragment's view is created.
		final ArrayList<CharSequence> folders = bundle
				.getCharSequenceArrayList("Folders");

		listView = (ListView) layout.findViewById(R.id.folder_list);
		adapter = new FolderListAdapter(context, folders);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		return layout;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Highlights the tapped row, then passes the string from getItem to the host.
		adapter.setSelectedPosition(position);
		listener.onFolderSelected(adapter.getItem(position).toString());
	}

}
