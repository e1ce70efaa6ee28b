package com.welvevio.calibrecloud;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.a.Utils;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.welvevio.calibrecloud.cloud.CloudServiceManager;

/**
 * An activity that displays a book detail/summary
 */
public class BookDetailActivity extends Activity {
	private BookDetailFragment detailFragment;
	private int bookId;
	private CloudServiceManager cloudManager;

	private void showBookDetail() {
		detailFragment = new BookDetailFragment();
		cloudManager = new CloudServiceManager(this);

		Bundle bundle = new Bundle();
		bundle.putInt("bookId", this.bookId);
		detailFragment.setArguments(bundle);

		getFragmentManager().beginTransaction()
				.replace(R.id.content_frame, detailFragment).commit();

		// Show or hide ads depending on version
		if (!CalibreCloudApplication.isProVersion()) {
			Utils.addAd(this, (RelativeLayout) findViewById(R.id.detail_layout));
		}

		detailFragment.setCloudSource(cloudManager);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showBookDetail();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_detail);
		this.bookId = getIntent().getIntExtra("bookId", -1);

		showBookDetail();

		this.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_OK, null);
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
