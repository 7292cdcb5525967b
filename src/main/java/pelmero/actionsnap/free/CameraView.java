/*
 * Enables flash and the front camera for the base camera screen and names this package's
 * ResultImageView as its result screen.
 */
package pelmero.actionsnap.free;

import android.content.Intent;
import android.os.Bundle;

import pelmero.actionsnap.base.CameraViewBase;

/** The launcher: the camera screen with flash and front-camera support. */
public class CameraView extends CameraViewBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These are set before super.onCreate, so they are already in place while it runs.
		setFlashSupport(true);
		setFrontCameraSupport(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Intent resultImageViewIntent() {
		return new Intent(this, ResultImageView.class);
	}
}
