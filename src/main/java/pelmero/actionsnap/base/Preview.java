/*
 * Starts the camera preview on this surface once both a camera and a live surface are present,
 * with whichever arrives last triggering it. setCamera and surfaceCreated each check the state the
 * other one set, shared through mCamera and mSurfaceCreated.
 */
package pelmero.actionsnap.base;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The surface that shows the camera's preview. The preview starts once both the camera and the
 * surface exist.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "Preview";

	private Camera mCamera;
	private boolean mSurfaceCreated = false;

	public Preview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
		if (mCamera != null && mSurfaceCreated) {
			startPreview(getHolder());
		}
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			// A failure to attach the surface is only logged, and the preview is then not started.
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "setPreviewDisplay failed", e);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		if (mCamera != null) {
			startPreview(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared here; the preview is not stopped.
		mSurfaceCreated = false;
	}
}
