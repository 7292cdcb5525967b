/*
 * Names shots from the time and clears the application's cache directory.
 */
package pelmero.actionsnap.base.helpers;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pelmero.actionsnap.base.GestureCamApplication;

public class ActionsnapHelper {
	private static long lastTime = 0;

	/** A name unique to each shot, from the time: file name and picture title. */
	public static synchronized String generateTitle() {
		// Never reuses a time and never goes back: two calls at millisecond 1000 give 1000 and
		// then 1001.
		long time = Math.max(System.currentTimeMillis(), lastTime + 1);
		lastTime = time;
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time));
	}

	public static void emptyCacheDir(Context context) {
		// The cast fails unless the application is a GestureCamApplication.
		Util.emptyDir(((GestureCamApplication) context.getApplicationContext()).getCacheDir());
	}
}
