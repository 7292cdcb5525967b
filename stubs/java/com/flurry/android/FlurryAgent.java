// Stand-in for the Flurry analytics agent: records nothing, only the calls the screens make.
package com.flurry.android;

import java.util.Map;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	/**
	 * Ignores the context and key and starts no session, unlike Flurry, which opens an analytics
	 * session for that key.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}
}
