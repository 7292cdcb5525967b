/*
 * Applies the config's effect again to a saved image file and stores the result through the
 * content resolver. The arguments are, in order, the file path, the picture id and an optional
 * content Uri. Fewer than three arguments return null. A given Uri is removed before the new image
 * is written under the preference label for the image and effect modes.
 */
package pelmero.actionsnap.base.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

import pelmero.actionsnap.base.GestureCamApplication;
import pelmero.actionsnap.base.model.PreferencesWrapper;
import pelmero.actionsnap.base.model.ResultImageConfig;

public class ReprocessImageTask extends AsyncTask<Object, Void, String> {
	private GestureCamApplication context;
	private static final String TAG = "CombinePreview";
	private PreferencesWrapper pref;
	private ResultImageConfig mConfig;

	public ReprocessImageTask(GestureCamApplication context, ResultImageConfig config) {
		this.context = context;
		pref = new PreferencesWrapper(this.context);
		mConfig = config;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		if (params.length < 3) {
			Log.d(TAG, "not enough arguments");
			return null;
		}
		Log.d(TAG, String.format("start allocated memory %d", Debug.getNativeHeapAllocatedSize()));
		
		String refPictureId = (String)params[1];
		Uri uri = (Uri)params[2];

		final int imageMode = mConfig.imageMode;
		final int effectMode = mConfig.effectMode;
		
		Bitmap b = BitmapFactory.decodeFile((String)params[0]);
		
		// An unreadable file or a failed effect returns null before any existing entry is removed.
		if (b == null) return null;
		
		Util util = new Util();
		Bitmap result = util.applyEffect(b, mConfig, null);
		util.reset();
		
		if (result == null) return null;
		if (uri != null)
			ImageManager.removeImageFromContentResolver(context.getContentResolver(),uri);
		
		return context.writeToSdWithContentResolver(result , 100, refPictureId, "", pref.getVerbalImageEffectMode(imageMode, effectMode));
	}
}
