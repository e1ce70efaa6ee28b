package com.welvevio.calibrecloud;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.a.a.b.d_2;
import com.a.a.b.e_2;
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
		String signatureValue = AppUtils.getPackageName(context);

		isPro = installerValue.equals(context.getString(R.string.ccp))
				&& signatureValue != null
				&& signatureValue.contains("calibrecloudpro");
		return isPro;
	}

	@Override
	public void onCreate() {
		instance = this;

		// Configure the image loader used for book covers
		File cacheDir = android.support.v4.a.a.getCacheDirectory(getApplicationContext());
		d_2 options = new e_2().a(true)
				.b(true).a(com.a.a.b.a.e.NONE)
				.a(Bitmap.Config.RGB_565).a();
		
		com.a.a.b.g config = new com.a.a.b.h(getApplicationContext()).a(new CoverImageDownloader(getApplicationContext()))
				.a(new com.a.a.a.b.a.c())
				.a(new com.a.a.a.a.a.c(cacheDir))
				.a(new com.a.a.a.a.b.a())
				.a(options).a();
		com.a.a.b.f.a().a(config);
	}
}
