package com.welvevio.calibrecloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvevio.calibrecloud.cloud.CloudService;
import com.welvevio.calibrecloud.cloud.CloudServiceManager;
import com.welvevio.calibrecloud.cloud.CloudType;

import java.io.File;

public abstract class CloudActivity extends Activity {
	private boolean loginPending = false;
	protected CloudServiceManager cloudManager;

	public final void resetCloudManager() {
		if (cloudManager != null) {
			cloudManager.closeAll();
		}

		cloudManager = new CloudServiceManager(this);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (requestCode == 2 && data != null) {
			// Add the requested cloud service
			Bundle bundle = data.getExtras();
			if (bundle.containsKey("CloudServiceType")) {
				CloudType cloudType = CloudType.cloneValues()[bundle
						.getInt("CloudServiceType")];

				CloudService newService = cloudManager
						.createService(cloudType);
				newService.setAccountId(cloudType.name());
				newService
						.setLiveDbName(new File(getFilesDir(), "metadata-"
								+ newService.getAccountId() + ".db")
								.getAbsolutePath());

				cloudManager.addService(newService);

				cloudManager.setActiveService(newService);
			}
		} else {
			if (cloudManager != null
					&& cloudManager.getActiveService() != null
					&& !cloudManager.getActiveService().isLinked()) {
				cloudManager.getActiveService().onAuthResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		resetCloudManager();
	}

	@Override
	public void onResume() {
		super.onResume();

		CloudService currentService = cloudManager.getActiveService();

		if (currentService == null) {
			cloudManager.getServices();

			startActivityForResult(new Intent(this, SelectCloudActivity.class),
					2);
		}

		if (currentService != null && loginPending) {
			if (currentService.finishAuthentication()) {
				loginPending = false;
			}
		}

		if (currentService != null && !currentService.isLinked()) {
			loginPending = currentService.startAuthentication(this);
		}
	}
}
