/*
 * Ends the camera-button broadcast in onReceive and ignores its content.
 */
package pelmero.actionsnap.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered while the camera or result screen shows: takes the camera-button broadcast so that it
 * does not go on to another camera app.
 */
public class CameraKeyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// This takes effect only for an ordered broadcast, and receivers after this one then never
		// get it.
		abortBroadcast();
	}
}
