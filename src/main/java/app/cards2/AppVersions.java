/*
 * Reads the installed version code and the screen size class, and derives a grid column count from
 * the size class; every method is static and needs only a Context.
 */
package app.cards2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * Facts about the installed app and the device it runs on.
 */
public abstract class AppVersions {

	/**
	 * The installed versionCode, or 0 if the package cannot be read.
	 */
	public static int getVersion(Context context) {
		try {
			// Looks up this app's own package; if the lookup fails, control falls through to
			// return 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The screen size class, Configuration.SCREENLAYOUT_SIZE_SMALL to _XLARGE.
	 */
	public static int getDeviceType(Context context) {
		// The mask keeps only the size bits, giving 0 undefined, 1 small, 2 normal, 3 large or 4
		// xlarge.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * Grid columns: 3 on large screens, 2 otherwise.
	 */
	public static int getColumnCount(Context context) {
		// Example: a large (3) or xlarge (4) screen gives 3; a normal (2), small (1) or undefined
		// (0) screen gives 2.
		return getDeviceType(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 3 : 2;
	}
}
