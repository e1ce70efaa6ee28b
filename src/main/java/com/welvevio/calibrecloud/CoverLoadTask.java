package com.welvevio.calibrecloud;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvevio.calibrecloud.cloud.CloudService;
import com.welvevio.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a book's cover image in the background and shows it in the cover dialog.
 */
final class CoverLoadTask extends AsyncTask<Object,Object,Object>
{
	@Override
	protected Object doInBackground(Object[] args)
	{
		return loadCover();
	}

	@Override
	protected void onPostExecute(Object cover)
	{
		super.onPostExecute(cover);

		if (cover != null)
		{
			fragment.coverView.setImageDrawable((Drawable)cover);
		}
	}

	private CoverDialogFragment fragment = null;

	CoverLoadTask(CoverDialogFragment fragment)
	{
		this.fragment = fragment;
	}

	private Drawable loadCover()
	{
		BitmapDrawable cover = null;
		InputStream fileInputStream = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.context);
		String coverPath = fragment.getArguments().getString("bookCoverPath");

		try
		{
			// The cached file is used only if it exists and is non-empty; any exception just
			// leaves the stream null for the cloud fallback.
			File file = ImageLoader.getInstance().getDiskCache().get(coverPath);

			if (file.exists() && file.length() > 0)
			{
				fileInputStream = new FileInputStream(file);
			}
		}
		catch (Exception ex)
		{
			Log.e("ILCC", "Failed to get image from cache", ex);
		}

		if (fileInputStream == null && !coverPath.startsWith("generate://"))
		{
			try
			{
				if (fragment.getActivity() instanceof CloudActivity)
				{
					CloudService cloud = ((CloudActivity)fragment.getActivity()).cloudManager.getActiveService();

					fileInputStream = cloud.openStream(cloud.getPath() + File.separator + coverPath);
				}
			}
			catch (Exception ex)
			{
				Log.e("ILCC", "Failed to get image from dropbox", ex);
			}
		}

		if (fileInputStream != null)
		{
			Bitmap coverImage = BitmapFactory.decodeStream(fileInputStream);
			try
			{
				fileInputStream.close();
			}
			catch (IOException ex)
			{
				Log.e("ILCC", "Failed to close cover stream", ex);
			}
			Point displaySize = AppUtils.getDisplaySize(fragment.getActivity());
			DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
			int displayX = AppUtils.dpToPx(displaySize.x, metrics);
			int displayY = AppUtils.dpToPx(displaySize.y, metrics);
			int padding = AppUtils.dpToPx(100, metrics);

			// Scaling happens only when the bitmap is smaller than the screen minus padding in
			// both directions, and the height ratio is used for both sides to keep the aspect.
			// Example: with displayY - padding = 1500 and a 300x500 bitmap, resizePct is 3.0,
			// giving 900x1500; the width may then exceed displayX - padding.
			if (coverImage != null
				&& (coverImage.getHeight() < displayY - padding &&
				    coverImage.getWidth() < displayX - padding))
			{
				double resizePct = (double)(displayY - padding) / coverImage.getHeight();
				int newWidth = (int)(coverImage.getWidth() * resizePct);
				int newHeight = (int)(coverImage.getHeight() * resizePct);

				coverImage = AppUtils.scaleBitmap(coverImage, newWidth, newHeight);
			}

			if (coverImage != null)
			{
				cover = new BitmapDrawable(fragment.getResources(), coverImage);
			}
		}

		return cover;
	}
}
