/*
 * Android helpers for dp-to-pixel conversion, bitmap scaling, display size, package queries and
 * tablet detection. They also provide a thread-safe rolling ID counter. The only shared state is
 * idSequence, which nextId updates atomically and which any thread may call.
 */
package com.welvevio.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppUtils {

    public static int dpToPx(int dp, Context c) {
        return dpToPx(dp, c.getResources().getDisplayMetrics());
    }

    public static int dpToPx(int dp, DisplayMetrics displayMetrics) {
        // The cast truncates toward zero. At density 1.5, 10 dp gives 15 px and 1 dp gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Stretches the source to exactly newWidth by newHeight, ignoring aspect ratio. The RGB_565
     * output has no alpha channel.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);

        float scaleX = newWidth / (float) bitmapToScale.getWidth();
        float scaleY = newHeight / (float) bitmapToScale.getHeight();
        float pivotX = newWidth / 2f;
        float pivotY = newHeight / 2f;

        Matrix scaleMatrix = new Matrix();
        // Scaling happens around the centre of the new bitmap. The source is drawn centred on that
        // point so that it fills the target. For a 200x100 source scaled to 100x100, it is drawn
        // at (-50, 0); scaling x by 0.5 around 50 maps -50..150 onto 0..100.
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(newBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(
                bitmapToScale,
                pivotX - bitmapToScale.getWidth() / 2,
                pivotY - bitmapToScale.getHeight() / 2,
                new Paint(Paint.FILTER_BITMAP_FLAG)
        );

        return newBitmap;
    }

    public static Point getDisplaySize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();

        // Fills point with the display width and height in pixels.
        display.getSize(point);

        return point;
    }

    // NB: Id values start out at 1
    private static final AtomicInteger idSequence = new AtomicInteger(1);
    /**
     * Compare-and-set loop: it reads the current value, computes the next one and retries if
     * another thread changed it in between. It returns the value before the increment, in the
     * range 1..16777215. When the current value is 16777215, it returns that value and resets the
     * counter to 1.
     */
    public static int nextId() {
        for (;;) {
            final int result = idSequence.get();
            int newValue = result + 1;

            // NB: Ids wrap around to 1 after 16777215
            if (newValue > 16777215) {
                newValue = 1;
            }

            if (idSequence.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static String getVersionName(Context context) {
        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // Failure is logged and turned into an empty version string instead of an exception.
            Log.e("WelveVio", "Failed to get package verison", e);
            version = "";
        }

        return version;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only whether the lookup succeeds matters; NameNotFoundException means false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getPackageName2(Context context) {
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();

        return packageName;
    }

    public static boolean isTablet(Context context) {
        try {
            // On API 13 and later, reads smallestScreenWidthDp by reflection and counts 600 dp or
            // more as a tablet. API 11–12 asks isLayoutSizeAtLeast for the XLARGE size instead.
            // Older APIs and any reflection exception return false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
                Configuration config = context.getResources().getConfiguration();
                Field smallestScreenWidthDp = config.getClass().getDeclaredField("smallestScreenWidthDp");
                return smallestScreenWidthDp.getInt(config) >= 600;
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                Configuration config = context.getResources().getConfiguration();
                Method isLayoutSizeAtLeast = config.getClass().getMethod("isLayoutSizeAtLeast", int.class);
                return (Boolean) isLayoutSizeAtLeast.invoke(config, Configuration.SCREENLAYOUT_SIZE_XLARGE);
            }
        }
        catch (Exception ignored){
        }

        return false;
    }
}
