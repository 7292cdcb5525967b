// Stand-in for Google Analytics TrackedActivity: a plain Activity that tracks nothing.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

/**
 * Lacks the library's onStart and onStop activity tracking.
 */
public class TrackedActivity extends Activity {
}
