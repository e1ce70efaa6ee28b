package com.welvevio.calibrecloud;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.welvevio.calibrecloud.cloud.CloudType;

/**
 * A fragment that consists of Cloud service options
 */
public final class CloudServiceFragment extends Fragment implements
		OnClickListener {
	private Button boxButton;
	private Button cubbyButton;
	private Button dropboxButton;
	private Button googleDriveButton;
	private Button webdavButton;
	private Button filesystemButton;
	private Button sampleButton;
	
	private void finishWithService(CloudType service) {
		Bundle data = new Bundle();
		data.putInt("CloudServiceType", service.ordinal());
		
		Intent intent = new Intent();
		intent.putExtras(data);
		
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	@Override
	public final void onClick(final View view) {
		if (view == dropboxButton) {
			finishWithService(CloudType.DropBox);
		} else if (view == googleDriveButton) {
			finishWithService(CloudType.GoogleDrive);
		} else if (view == boxButton) {
			finishWithService(CloudType.Box);
		} else if (view == cubbyButton) {
			finishWithService(CloudType.Cubby);
		} else if (view == webdavButton) {
			finishWithService(CloudType.WebDAV);
		} else if (view == filesystemButton) {
			finishWithService(CloudType.Filesystem);
		} else if (view == sampleButton) {
			finishWithService(CloudType.Sample);
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_cloud_frag, container,
				false);
		this.dropboxButton = (Button) view.findViewById(R.id.dropbox_button);
		this.googleDriveButton = (Button) view.findViewById(R.id.google_drive_button);
		this.boxButton = (Button) view.findViewById(R.id.box_button);
		this.cubbyButton = (Button) view.findViewById(R.id.cubby_button);
		this.webdavButton = (Button) view.findViewById(R.id.webdav_button);
		this.filesystemButton = (Button) view.findViewById(R.id.filesystem_button);
		this.sampleButton = (Button) view.findViewById(R.id.sample_button);
		this.dropboxButton.setOnClickListener(this);
		this.googleDriveButton.setOnClickListener(this);
		this.boxButton.setOnClickListener(this);
		this.cubbyButton.setOnClickListener(this);
		this.webdavButton.setOnClickListener(this);
		this.filesystemButton.setOnClickListener(this);
		this.sampleButton.setOnClickListener(this);
		
		if (CalibreCloudApplication.isProVersion()) {
			filesystemButton.setVisibility(View.VISIBLE);
			webdavButton.setVisibility(View.VISIBLE);
		}

		return view;
	}
}
