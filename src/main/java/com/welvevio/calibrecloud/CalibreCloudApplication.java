package com.welvevio.calibrecloud;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.a.Utils;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.welvevio.security.StringUtils;
import com.welvevio.util.AppUtils;

import java.io.File;

public class CalibreCloudApplication extends Application {
	private static CalibreCloudApplication instance = null;

	/**
	 * Check whether installed app is pro version
	 * 
	 * @return true if pro version, false otherwise
	 */
	public static boolean isProVersion() {
		boolean isPro = false;
		Context context = instance.getApplicationContext();
		
		byte[] rev = "\u0e44\u0e1b\u0e21\u0e35\u0e40\u0e1e\u0e28\u0e2a\u0e31\u0e21\u0e1e\u0e31\u0e19\u0e18\u0e4c\u0e2d\u0e2d\u0e01\u0e44\u0e1b\u0e44\u0e21\u0e48\u0e21\u0e35\u0e2d\u0e30\u0e44\u0e23\u0e17\u0e35\u0e48\u0e08\u0e30\u0e40\u0e2b\u0e47\u0e19\u0e17\u0e35\u0e48\u0e19\u0e35\u0e48\u0e40\u0e1b\u0e47\u0e19 \u0e17\u0e33\u0e44\u0e21\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e04\u0e07\u0e2d\u0e48\u0e32\u0e19\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e19\u0e35\u0e49".getBytes();

		String installerValue = StringUtils.decryptXor(
				""
						+ ""
						+ "", rev);
		String signatureValue = AppUtils.getPackageName2(context);

		isPro = installerValue.equals(context.getString(R.string.ccp))
				&& signatureValue != null
				&& signatureValue.contains("calibrecloudpro");
		return isPro;
	}

	/**
	 * Covers and reader apps come from the linked account in every build
	 */
	public static boolean isCloudEnabled() {
		return true;
	}

	/**
	 * Custom columns are shown in every build
	 */
	public static boolean isCustomColumnsEnabled() {
		return true;
	}

	/**
	 * This is the standard build, with the standard Dropbox app keys
	 */
	public static boolean isAlternateBuild() {
		return false;
	}

	@Override
	public void onCreate() {
		instance = this;

		// Configure the image loader used for book covers
		File cacheDir = Utils.getCacheDirectory(getApplicationContext());
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).imageDownloader(new CoverImageDownloader(getApplicationContext()))
				.memoryCache(new WeakMemoryCache())
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.defaultDisplayImageOptions(options).build();
		ImageLoader.getInstance().init(config);
	}
}
