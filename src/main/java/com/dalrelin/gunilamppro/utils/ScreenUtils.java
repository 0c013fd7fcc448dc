/*
 * Screen facts that MainActivity stores in Constants: the size in pixels (the views compare it
 * with 1080x1920 and 720x1280), the x/y dpi and the diagonal in inches.
 */
package com.dalrelin.gunilamppro.utils;

import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {

	private static DisplayMetrics metrics(WindowManager windowManager) {
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	// width and height in pixels
	public static Integer[] screenSize(WindowManager windowManager) {
		DisplayMetrics dm = metrics(windowManager);
		return new Integer[]{dm.widthPixels, dm.heightPixels};
	}

	// x and y dpi
	public static Float[] screenDpi(WindowManager windowManager) {
		DisplayMetrics dm = metrics(windowManager);
		return new Float[]{dm.xdpi, dm.ydpi};
	}

	// diagonal in inches
	public static double screenSizeInch(WindowManager windowManager) {
		DisplayMetrics dm = metrics(windowManager);
		double x = dm.widthPixels / (double) dm.xdpi;
		double y = dm.heightPixels / (double) dm.ydpi;
		return Math.sqrt(x * x + y * y);
	}
}
