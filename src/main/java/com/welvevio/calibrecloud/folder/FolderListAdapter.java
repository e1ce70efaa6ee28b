/*
 * Supplies the folder list rows, showing each path by its last name and highlighting the selected
 * row. An empty list yields one placeholder row saying no calibre library was found.
 */
package com.welvevio.calibrecloud.folder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvevio.calibrecloud.R;

import java.io.File;
import java.util.List;

public final class FolderListAdapter extends BaseAdapter {

	private Context context;

	private final LayoutInflater inflater;

	/**
	 * A value of -1 means no row is highlighted.
	 */
	private int selectedPosition = -1;

	private List<CharSequence> folders;

	public FolderListAdapter(Context context, List<CharSequence> folders) {
		super();

		this.context = context;
		this.folders = folders;

		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final void setSelectedPosition(int position) {
		selectedPosition = position;
		// Invalidating redraws every row, so the previous highlight is cleared.
		notifyDataSetInvalidated();
	}

	@Override
	public final int getCount() {
		// With no folders a single placeholder row is counted, so the list is never blank.
		return folders.size() == 0 ? 1 : folders.size();
	}

	@Override
	public final Object getItem(int position) {
		// Position 0 of an empty list returns placeholder text instead of a path.
		return ((position == 0) && folders.size() == 0) ? "404" : folders
				.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return folders.size() == 0 ? -1l : position;
	}

	@Override
	public final int getItemViewType(int position) {
		// Type 1 marks the placeholder row, which gets its own layout.
		return folders.size() == 0 ? 1 : 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			if (getItemViewType(position) == 0)
				convertView = inflater.inflate(R.layout.folder_list_item,
						parent, false);
			else
				convertView = inflater.inflate(R.layout.folder_list_item_empty,
						parent, false);
		TextView textView = (TextView) convertView
				.findViewById(R.id.folder_label);
		if (getItemViewType(position) == 0) {
			final File folder = new File(folders.get(position).toString());
			// For example, "/books/Calibre Library" is shown as "Calibre Library".
			textView.setText(folder.getName());
			if (selectedPosition == position)
				convertView.setBackgroundResource(android.R.color.holo_blue_light);
			else
				convertView
						.setBackgroundResource(android.R.color.transparent);
		} else {
			textView.setText(context.getString(R.string.no_calibre_library));
		}
		return convertView;
	}
}
