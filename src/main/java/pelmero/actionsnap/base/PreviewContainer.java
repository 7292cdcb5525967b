/*
 * View group that stacks a camera Preview and a PreviewOverlay, both sized to fill it. The order
 * in which they are added matters: onLayout finds the preview at child index 0 and the overlay at
 * index 1, and the overlay is drawn on top. setCamera passes the camera to the preview and, for a
 * non-null camera, forces one more full layout.
 */
package pelmero.actionsnap.base;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PreviewContainer extends ViewGroup{
	private static final String TAG="PreviewContainer";

	Preview mPreview;
	PreviewOverlay mOverlay;
	Camera.Size previewSize;
	List<Camera.Size> mSupportedPreviewSizes;
	int mOrientation;
	boolean mNeedLayout;
	
	public PreviewContainer(Context context) {
		super(context);
		initView(context);
	}
	
	public PreviewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public PreviewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context context){
		mOrientation=0;
		mNeedLayout=true;
		mPreview=new Preview(context);
		addView(mPreview);
		
		mOverlay=new PreviewOverlay(context);
		addView(mOverlay);
	}
	
	public Preview getPreview(){
		return mPreview;
	}
	
	public void setCamera(Camera camera){
		setCamera(camera, 0);
	}
	
	public void setCamera(Camera camera, int orientation) {
		if (camera!=null){
			// Forces the next onLayout to reposition the children even when the bounds have not
			// changed.
			mNeedLayout=true;
			mOverlay.setOrientation(orientation);
			mOrientation=orientation;
			requestLayout();
			invalidate();
		}
		mPreview.setCamera(camera);
		
	}
	
	public void setOverlayRatio(int w, int h){
		mOverlay.setRatio(w, h);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		Log.d(TAG, String.format("onLayout ltrb %d %d: %d %d %d %d", (changed)?1:0,(mNeedLayout)?1:0,l,t,r,b));
		// The overlay is redrawn on every layout pass, even when nothing is repositioned.
		mOverlay.invalidate();
		if (changed||mNeedLayout){
			if (getChildCount()>0){
				// Cleared only once children exist, so a forced layout waits until they are there.
				mNeedLayout=false;
				View view=getChildAt(0);
				View overlay=null;
				if (getChildCount()>1){
					overlay=getChildAt(1);
				}
				// Children are placed in the container's own coordinates.
				view.layout(0, 0, r - l, b - t);
				overlay.layout(0, 0, r - l, b - t);
				overlay.invalidate();
			}
		}
	}
}
