package com.welvevio.calibrecloud;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * An activity that displays cloud service options
 */
public class SelectCloudActivity extends Activity {
	
	private CloudServiceFragment cloudFragment;

	private void showCloudFragment() {
		cloudFragment = new CloudServiceFragment();

		Bundle bundle = new Bundle();
		cloudFragment.setArguments(bundle);

		getFragmentManager().beginTransaction()
				.replace(R.id.content_frame, cloudFragment).commit();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showCloudFragment();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_cloud);

		showCloudFragment();
	}
}
