/*
 * Static helpers for an Android app: they add banner ads to layouts, copy and close streams, find
 * cache and download folders with fallbacks, build book series labels, and start several
 * activities depending on the platform level. The class holds no fields, so no call order or
 * shared state links the methods, and each result depends only on its arguments and the device.
 */
package android.support.v4.a;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.nostra13.universalimageloader.utils.L;
import com.welvevio.calibrecloud.R;
import com.welvevio.calibrecloud.field.Book;
import com.welvevio.security.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{

	public Utils()
	{
	}

	public static AdView addAd(Activity activity, LinearLayout linearlayout)
	{
		// The banner goes at the end of the layout with the layout's default params, and the same
		// view, already loading, is returned.
		AdView adview = getAd(activity);
		linearlayout.addView(adview);
		return adview;
	}

	public static AdView addAd(Activity activity, RelativeLayout relativelayout)
	{
		AdView adview = getAd(activity);
		// Wrap-content params pinned to the parent's bottom edge and centred horizontally place
		// the banner as a footer.
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relativelayout.addView(adview, layoutparams);
		return adview;
	}

	/**
	 * Appends the class name, an opening brace and the identity hash in hex, with no closing
	 * brace, so the caller must finish the tag; an instance of Foo with identity hash 255 gives
	 * "Foo{ff", and a null object gives "null".
	 */
	public static void buildShortClassTag(Object obj, StringBuilder stringbuilder)
	{
		if (obj != null)
		{
			String s = obj.getClass().getSimpleName();
			// Anonymous classes have an empty simple name, so the full name is cut after its last
			// dot instead, turning "com.x.Outer$1" into "Outer$1".
			if (s == null || s.length() <= 0)
			{
				s = obj.getClass().getName();
				int i = s.lastIndexOf('.');
				if (i > 0)
					s = s.substring(i + 1);
			}
			stringbuilder.append(s);
			stringbuilder.append('{');
			stringbuilder.append(Integer.toHexString(System.identityHashCode(obj)));
			return;
		} else
		{
			stringbuilder.append("null");
			return;
		}
	}

	public static void closeSilently(Closeable closeable)
	{
		try
		{
			// Any exception thrown here, checked or runtime, is discarded, so the caller never
			// learns whether closing worked.
			closeable.close();
		} catch (Exception e)
		{
		}
	}

	public static void copyStream(InputStream inputstream, OutputStream outputstream)
		throws IOException
	{
		// 32 fits in a byte and the product is computed as an int, giving a 32768-byte buffer.
		byte bufferSizeKb = 32;
		byte buffer[] = new byte[bufferSizeKb * 1024];
		do
		{
			// Copies until read reports end of stream with -1; neither stream is flushed or closed
			// here.
			int i = inputstream.read(buffer, 0, bufferSizeKb * 1024);
			if (i != -1)
				outputstream.write(buffer, 0, i);
			else
				return;
		} while (true);
	}

	private static AdView getAd(Activity activity)
	{
		// The third constructor argument is the result of StringUtils.decryptXor applied to the
		// two constants.
		AdView adview = new AdView(activity, AdSize.BANNER, StringUtils.decryptXor("g9ipgcjrzcjUgpWM2Y231Yys1omd1I2b04CCz4qZ1Yms1YmG1Yg=", "\u0e44\u0e1b\u0e21\u0e35\u0e40\u0e1e\u0e28\u0e2a\u0e31\u0e21\u0e1e\u0e31\u0e19\u0e18\u0e4c\u0e2d\u0e2d\u0e01\u0e44\u0e1b\u0e44\u0e21\u0e48\u0e21\u0e35\u0e2d\u0e30\u0e44\u0e23\u0e17\u0e35\u0e48\u0e08\u0e30\u0e40\u0e2b\u0e47\u0e19\u0e17\u0e35\u0e48\u0e19\u0e35\u0e48\u0e40\u0e1b\u0e47\u0e19 \u0e17\u0e33\u0e44\u0e21\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e04\u0e07\u0e2d\u0e48\u0e32\u0e19\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e19\u0e35\u0e49".getBytes()));
		AdRequest adrequest = (new AdRequest()).addTestDevice("5BBE0CAC61CA4A4D5AECCDEC2B747CE4");
		adview.loadAd(adrequest);
		return adview;
	}

	public static File getCacheDirectory(Context context)
	{
		File file = null;
		// The external app cache is tried only when storage is mounted and write permission is
		// granted; otherwise, or if it can't be made, the internal cache is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && hasExternalStoragePermission(context))
			file = getExternalCacheDir(context);
		if (file == null)
			file = context.getCacheDir();
		if (file == null)
			L.w("Can't define system cache directory! The app should be re-installed.");
		// Can still be null after the warning, so callers must handle a missing directory.
		return file;
	}

	public static String getDefaultString()
	{
		return "";
	}

	public static String getDisplayableDownloadFolder(SharedPreferences sharedpreferences)
	{
		return getDownloadFolder(sharedpreferences).getAbsolutePath();
	}

	public static String getDisplayableDownloadFolder(File file)
	{
		return file.getAbsolutePath();
	}

	public static File getDownloadFolder(SharedPreferences sharedpreferences)
	{
		// The stored "DownloadFolder" path is used when it exists or can be created; otherwise the
		// public Downloads folder is used.
		String s = sharedpreferences.getString("DownloadFolder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
		File file;
		if (s != null && s.length() > 0)
		{
			file = new File(s);
			if (file.exists())
				return file;
			try
			{
				file.mkdirs();
			} catch (Exception exception1)
			{
				Log.e("ILCC", "Failed to create download folder path", exception1);
			}
			if (file.exists())
				return file;
		}
		file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (!file.exists())
			try
			{
				file.mkdirs();
			} catch (Exception exception)
			{
				Log.e("ILCC", "Failed to create download folder path", exception);
			}
		// Still may not exist if mkdirs failed, since only thrown exceptions are logged, not a
		// false return.
		return file;
	}

	private static File getExternalCacheDir(Context context)
	{
		// Builds <external storage>/Android/data/<package>/cache by hand.
		File appDir = new File(new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data"), context.getPackageName());
		File cacheDir = new File(appDir, "cache");
		if (!cacheDir.exists())
			if (!cacheDir.mkdirs())
			{
				L.w("Unable to create external cache directory");
				cacheDir = null;
			} else
			{
				try
				{
					(new File(cacheDir, ".nomedia")).createNewFile();
					return cacheDir;
				} catch (IOException ioexception)
				{
					L.i("Can't create \".nomedia\" file in application external cache directory");
					return cacheDir;
				}
			}
		return cacheDir;
	}

	/**
	 * Uses a "uil-images" subfolder when it exists or can be made, otherwise the plain cache
	 * folder.
	 */
	public static File getIndividualCacheDirectory(Context context)
	{
		File dir = getCacheDirectory(context);
		File imagesDir = new File(dir, "uil-images");
		if (!imagesDir.exists())
		{
			if (imagesDir.mkdir())
				dir = imagesDir;
		} else
		{
			dir = imagesDir;
		}
		return dir;
	}

	public static String getSeriesLabel(Context context, Book book)
	{
		String s = book.getSeries();
		// With series "Dune", index 2 and R.string.book as "Book", the label is "Dune Book 2"; an
		// index of 0 or less leaves the series name alone.
		if (book.getSeriesIndex() > 0)
			s = (new StringBuilder(String.valueOf(s))).append(" ").append(context.getString(R.string.book)).append(" ").append(book.getSeriesIndex()).toString();
		return s;
	}

	private static boolean hasExternalStoragePermission(Context context)
	{
		return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static Intent makeMainActivity(ComponentName componentname)
	{
		return Intent.makeMainActivity(componentname);
	}

	public static void setSeriesLabel(Book book, TextView textview)
	{
		// A missing or empty series hides the view with GONE, so it takes no layout space.
		if (book.getSeries() != null && book.getSeries().length() > 0)
		{
			textview.setText(getSeriesLabel(textview.getContext(), book));
			textview.setVisibility(View.VISIBLE);
		} else
		{
			textview.setVisibility(View.GONE);
		}
	}

	private static void startActivities(Context context, Intent intents[])
	{
		context.startActivities(intents);
	}

	private static void startActivities(Context context, Intent intents[], Bundle bundle)
	{
		context.startActivities(intents, bundle);
	}

	public static boolean startActivitiesIfSupported(Context context, Intent intents[])
	{
		// Passes a null options bundle.
		return startActivitiesIfSupported(context, intents, null);
	}

	public static boolean startActivitiesIfSupported(Context context, Intent intents[], Bundle bundle)
	{
		boolean started = true;
		int sdkInt = Build.VERSION.SDK_INT;
		// From JELLY_BEAN up the bundle is passed; on HONEYCOMB through the level below JELLY_BEAN
		// it is dropped; below HONEYCOMB nothing starts and false is returned.
		if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN)
			startActivities(context, intents, bundle);
		else
		if (sdkInt >= Build.VERSION_CODES.HONEYCOMB)
			startActivities(context, intents);
		else
			started = false;
		return started;
	}
}
