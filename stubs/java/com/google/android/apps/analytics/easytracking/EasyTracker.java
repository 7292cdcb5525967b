// Stand-in for Google Analytics EasyTracker: a no-op tracker with only the calls the screens make.
package com.google.android.apps.analytics.easytracking;

public class EasyTracker {

	private static final EasyTracker tracker = new EasyTracker();

	private EasyTracker() {
	}

	public static EasyTracker getTracker() {
		return tracker;
	}

	/**
	 * Sends nothing, unlike EasyTracker, which dispatches the event to Google Analytics.
	 */
	public void trackEvent(String category, String action, String label, int value) {
	}

	public void setCustomVar(int index, String name, String value) {
	}
}
