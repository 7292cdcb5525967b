/*
 * Fetches an image into the GlobalResources cache in doInBackground and shows it from
 * onPostExecute, with the ImageView kept in a field between the two.
 */
package pelmero.evrevia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;

/**
 * execute(activity, imageView, url, showProgress): caches the image at url off the UI thread,
 * then shows it in the ImageView.
 */
public class GetCachedImageTask extends AsyncTask<Object, Object, Bitmap> {
	private ImageView mImageView;

	@Override
	protected Bitmap doInBackground(Object... params) {
		// Parameters are read by position, so callers must pass them in this order and with these
		// types.
		Activity activity = (Activity) params[0];
		mImageView = (ImageView) params[1];
		String url = (String) params[2];
		boolean showProgress = (Boolean) params[3];
		try {
			GlobalResources.cacheImage(url, activity, showProgress);
			return GlobalResources.getCachedImage(url, activity);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Either exception leaves the result null, and onPostExecute then passes null to the view.
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		mImageView.setImageBitmap(result);
	}
}
