package com.welvevio.calibrecloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.welvevio.calibrecloud.cloud.CloudService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class CoverImageDownloader extends BaseImageDownloader
{
	private Context context;

	private boolean cloudEnabled = false;

	public CoverImageDownloader(Context context)
	{
		super(context);

		this.context = context;
		this.cloudEnabled = CalibreCloudApplication.isCloudEnabled();
	}

	@Override
	public final InputStream getStream(String imageUri, Object extra) throws IOException
	{
		InputStream is = null;
		BookPathCache pathCache = (BookPathCache)extra;

		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			if (imageUri.startsWith("file://"))
			{
				is = super.getStream(imageUri, extra);
			}
			else if (extra != null && imageUri.startsWith("generate://") == false)
			{
				CloudService cloud = pathCache.getCloud().getActiveService();

				is = cloud.openStream(cloud.getPath() + File.separator + imageUri);
			}
		}
		catch (Exception ex)
		{
			Log.d("ILCC", "Failed to get book image " + imageUri, ex);
		}

		// Errors above are only logged, so a failed cloud read falls through to generation; with
		// no cached title the result stays null.
		if (is == null && cloudEnabled)
		{
			String title = pathCache.getTitle(imageUri);

			if (title != null)
			{
				CoverGenerator generator = new CoverGenerator(title, context);

				is = generator.toPngStream();
			}
		}

		return is;
	}
}
