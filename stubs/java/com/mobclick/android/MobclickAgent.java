// Stand-in for the Mobclick (Umeng) analytics agent: records nothing, only the calls the screens make.
package com.mobclick.android;

import android.content.Context;

public final class MobclickAgent {

	private MobclickAgent() {
	}

	/**
	 * Starts no session statistics, unlike Umeng's onResume, which begins timing the activity's
	 * session.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}
}
