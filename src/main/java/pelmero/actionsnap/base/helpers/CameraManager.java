/*
 * Opens a camera by index and records whether it faces the front, using two platform paths. Before
 * Gingerbread only the default camera can be opened, and on the listed device models a front
 * camera is reached by setting a "camera-id" parameter. From Gingerbread on, the index goes to the
 * platform and facing is read from CameraInfo. getNumberOfCameras splits on the same version, so
 * callers can pass each index below its result to open.
 */
package pelmero.actionsnap.base.helpers;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.Build;

public class CameraManager {
	private static final int SDK =  Build.VERSION.SDK_INT; 
			
	/**
	 * Exact, case-sensitive Build.MODEL values that are treated as having a front camera before
	 * Gingerbread.
	 */
	private static final String[] FRONT_CAMERA_FROYO_MODELS = {
		"SHW-M180L", "SHW-M180K", "SPH-P100", "SHW-M180S", "SGH-T849", 
		"GT-P1000", "SCH-I800", "GT-P1000R", "GT-P1000T", "GT-P1000M",
		"GT-P1000N", "GT-P1000L", "SC-01C" 
	};
	
	private boolean mIsFrontFacingCamera = false;
	private int mDisplayOrientation = 0;
	
	@SuppressLint("NewApi")
    public Camera open(int cameraId) {
	    // Reset on every call so the flags from a previously opened camera never carry over.
	    mIsFrontFacingCamera = false;
        mDisplayOrientation = 0;
        
	    Camera camera = null;
	    if (SDK < Build.VERSION_CODES.GINGERBREAD) {
	        camera = Camera.open();
	        if (SDK >= Build.VERSION_CODES.FROYO && haveFrontCameraFroyo()) {
	            Camera.Parameters parameters = camera.getParameters();
	            if (cameraId > 0) {
	                // Index 1 becomes "camera-id" 2, while index 0 leaves the default camera
	                // untouched and the front flag false.
	                parameters.set("camera-id", cameraId + 1);
	                camera.setParameters(parameters);
                    camera.setDisplayOrientation(mDisplayOrientation);
	                mIsFrontFacingCamera = true;
	            }
                parameters = camera.getParameters();
	        }
	    }
	    else {
	        camera = Camera.open(cameraId);
	        camera.setDisplayOrientation(90);
	        Camera.CameraInfo info = new Camera.CameraInfo();
	        Camera.getCameraInfo(cameraId, info);
	        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
	            mIsFrontFacingCamera = true;
	    }
	    return camera;
	}
	
	public int getDisplayOrientation() {
	    return mDisplayOrientation;
	}
	
	public boolean isFrontFacingCamera() {
	    return mIsFrontFacingCamera;
	}
	
    public static boolean haveFrontCameraFroyo() {
        String deviceModel = Build.MODEL;
        boolean haveFrontCamera = false;
        for (String model : FRONT_CAMERA_FROYO_MODELS) {
            if (deviceModel.equals(model)) {
                haveFrontCamera = true;
                break;
            }
        }
        
        return haveFrontCamera;
    }
    
    @SuppressLint("NewApi")
    public static int getNumberOfCameras () {
        // Before Gingerbread the count is 2 only on a listed model, otherwise 1.
        if (SDK < Build.VERSION_CODES.GINGERBREAD) {
            return haveFrontCameraFroyo()?2:1;
        }
        else {
            return Camera.getNumberOfCameras();
        }
    }
}
