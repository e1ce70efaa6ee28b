/*
 * Shows a form for a WebDAV server URL, username and password. OK starts a WebDAVAuthTask for this
 * activity on the thread pool, while any other clicked view, or Back, finishes with
 * RESULT_CANCELED. Intent extras can set the icon, the service label and a fixed URL, which fills
 * and hides the URL field. setWorking toggles the OK button and the progress bar.
 */
package com.welvevio.calibrecloud.cloud;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvevio.calibrecloud.R;

public class WebDAVAuthActivity extends Activity implements View.OnClickListener {

	private ImageView icon;
	private Button cancelButton;
	Button okButton;
	EditText urlField;
	EditText usernameField;
	EditText passwordField;
	ProgressBar progressBar;
	TextView errorText;

	/**
	 * Inflates the layout and binds every view and listener again. It runs from onCreate and again
	 * on each configuration change, so the extras are reapplied to the new views.
	 */
	private void initViews() {
		setContentView(R.layout.webdav_auth);
		icon = (ImageView) findViewById(R.id.icon);
		cancelButton = (Button) findViewById(R.id.cancel);
		okButton = (Button) findViewById(R.id.ok);
		urlField = (EditText) findViewById(R.id.url);
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		errorText = (TextView) findViewById(R.id.webdav_error);
		TextView serverLabel = (TextView) findViewById(R.id.service_label);

		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		if (this.getIntent().getExtras() != null) {
			Bundle b = this.getIntent().getExtras();
			// An iconres of 0, which is also the value when the key is absent, keeps the layout's
			// icon.
			int iconRes = b.getInt("iconres");
			String url = b.getString("url");
			String service = b.getString("service");
			if (iconRes > 0) {
				icon.setImageResource(iconRes);
			}
			if (url != null) {
				urlField.setText(url);
				urlField.setVisibility(View.GONE);
			}
			if (service != null) {
				serverLabel.setText(service);
			}
		}

	}

	/**
	 * Disables the OK button and shows the progress bar while working.
	 */
	void setWorking(final boolean working) {
		okButton.setEnabled(!working);
		progressBar.setVisibility(!working ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		this.setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Any view other than okButton is treated as cancel.
		if (v == okButton) {
			new WebDAVAuthTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			this.setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}
}
