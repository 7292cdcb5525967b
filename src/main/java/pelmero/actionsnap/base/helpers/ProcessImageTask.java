/*
 * Runs in the background to combine the application's captured images into one picture. With no
 * arguments it saves a thumbnail of the first image and builds the combined bitmap in the layout
 * chosen by the config's imageMode. It then clears the application's images and writes the result
 * to the cache. It returns {image uri, effect id, picture id, thumbnail uri}, with the effect id
 * always null. It returns null when arguments are given or no bitmap is produced.
 */
package pelmero.actionsnap.base.helpers;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.util.List;

import pelmero.actionsnap.base.GestureCamApplication;
import pelmero.actionsnap.base.model.ImageProxy;
import pelmero.actionsnap.base.model.PreferencesWrapper;
import pelmero.actionsnap.base.model.ResultImageConfig;

public class ProcessImageTask extends AsyncTask<String, Void, String[]> {
	private GestureCamApplication context;
	private static final String TAG = "ProcessImageTask";
	private PreferencesWrapper pref;
	private ResultImageConfig mConfig;
	
	public ProcessImageTask(GestureCamApplication context, ResultImageConfig config) {
		this.context = context;
		pref = new PreferencesWrapper(this.context);
		mConfig = config;
	}
	
	
	@Override
	protected String[] doInBackground(String... params) {
		String imageUri = null;
		String refPictureId = null;
		String effectId = null;
		String[] rtnStr = null;
		if (params.length == 0) {
			List<ImageProxy> images = context.getImages();
			// One generated title names both the combined image and its thumbnail, which gets the
			// "_thumb" suffix, so the two can be paired.
			refPictureId = ActionsnapHelper.generateTitle();
			String thumbUri = saveFirstThumbnail(images, refPictureId);
			
			Bitmap combineBm = null;
			final int imageMode = mConfig.imageMode;
			final int numRow = Util.getImageModeRow(imageMode);
			final int numCol = Util.getImageModeCol(imageMode);
			
			// Mode 0 uses the dedicated four-by-one combiner, and every other mode uses the row
			// and column counts derived from the mode.
			if (imageMode == 0) {
				combineBm = Util.combineBitmaps4x1(images, mConfig);
			} else {
				combineBm = Util.combineBitmapsRxC(images, numRow, numCol, mConfig);
			}
			
			// The application's images are reset even when combining produced no bitmap.
			context.reset();
			
			if (combineBm != null) {
				// save combine bitmap to cache
				imageUri = context.writeToSdCache(combineBm, 100, refPictureId, "", "Normal");
				rtnStr = new String[]{imageUri, effectId, refPictureId, thumbUri};
			}	
		}

		return rtnStr;
	}
	
	private String saveFirstThumbnail(List<ImageProxy> images, String refPictureId) {
		String rtnUri = null;
		if (images.size() > 0) {
			// save thumbnail
			ImageProxy first = images.get(0);
			Bitmap bm = first.getBitmap();
			Bitmap thumbBm = null;
			
			// An even orientation is rotated by (orientation + 1) * 90 degrees, so 0 gives 90 and
			// 2 gives 270, while an odd orientation is saved as it is.
			if (first.getOrientation() % 2 == 0) {
				int rotDegree = (first.getOrientation() + 1) * 90;
				Matrix rotMatrix = new Matrix();
				rotMatrix.postRotate(rotDegree);
				thumbBm = Bitmap.createBitmap(bm,0,0,bm.getWidth(), bm.getHeight(), rotMatrix, true);
			} else {
				thumbBm = bm;
			}
			rtnUri = context.writeToSdCache(thumbBm, 100, refPictureId, "_thumb", "Normal");
			first.reset();
		}
		return rtnUri;
	}
}
