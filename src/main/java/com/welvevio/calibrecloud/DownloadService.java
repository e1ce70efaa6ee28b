package com.welvevio.calibrecloud;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.a.Utils;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.welvevio.calibrecloud.cloud.CloudFile;
import com.welvevio.calibrecloud.cloud.CloudService;
import com.welvevio.calibrecloud.cloud.CloudServiceManager;
import com.welvevio.calibrecloud.field.DownloadsDbHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadService extends IntentService {
	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String path = intent.getStringExtra("path");
		File outputFile = new File(Utils
				.getDownloadFolder(PreferenceManager
						.getDefaultSharedPreferences(this)),
				intent.getStringExtra("output_path"));
		String title = intent.getStringExtra("message") == null ? "Download in progress"
				: intent.getStringExtra("message");
		String completeMessage = intent.getStringExtra("complete_message") == null ? getString(R.string.download_complete)
				: intent.getStringExtra("complete_message");
		long knownSize = 0;
		long downloadedId = intent.getLongExtra("update_downloaded_id", -1);

		int notificationId = (int) (Math.random() * 100000);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle("Calibre Cloud Download")
				.setContentText(title).setTicker(title)
				.setSmallIcon(R.drawable.ic_stat_av_download);

		Notification notification = builder.build();
		notificationManager.notify(notificationId, notification);

		try {
			CloudServiceManager cloudManager = new CloudServiceManager(this);
			CloudService service = cloudManager.getActiveService();

			CloudFile file = service.getFile(path);

			InputStream input = service.openStream(path);
			OutputStream output = new FileOutputStream(outputFile);

			knownSize = file.getSize() == 1 ? intent.getLongExtra("db_size",
					20000) : file.getSize();

			byte[] data = new byte[1024];
			int count = 0;
			long total = 0;

			while ((count = input.read(data)) >= 0) {
				total += count;

				output.write(data, 0, count);

				builder.setProgress(100, (int) ((double) total / knownSize * 100),
						false);
				notificationManager.notify(notificationId, builder.build());
			}

			input.close();
			output.close();

			Intent pendingResult = new Intent();
			pendingResult.setAction(Intent.ACTION_VIEW);
			pendingResult.setDataAndType(Uri.fromFile(outputFile),
					"application/x-mobipocket-ebook");
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
					0, pendingResult, PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setContentText(completeMessage)
					.setProgress(0, 0, false);
			builder.setTicker(completeMessage);
			builder.setContentIntent(resultPendingIntent);
			notification = builder.build();
			notificationManager.notify(notificationId, notification);

			if (downloadedId >= 0) {
				try {
					new DownloadsDbHelper(this).markDownloaded(
							downloadedId);
				} catch (Exception e) {
					Log.e("ILCC",
							"Failed to update downloaded time for "
									+ downloadedId);
				}
			}
		} catch (Exception e) {
			Log.e("ILCC",
					"Failed to download file", e);
			builder.setContentText(completeMessage).setProgress(0, 0, false);
			builder.setContentText(this.getString(R.string.ebook_download_failed));
			builder.setTicker(this.getString(R.string.ebook_download_failed));
			notification = builder.build();
			notificationManager.notify(notificationId, notification);
		}
	}
}
