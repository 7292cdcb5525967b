/*
 * Adds, removes and looks up rows for saved JPEG pictures in MediaStore's external images table,
 * always through the given ContentResolver.
 */
package pelmero.actionsnap.base.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

/** Keeps the saved pictures in the media store's images. */
public class ImageManager {
	/**
	 * Returns the new row's Uri as ContentResolver.insert gives it; filePath goes into the DATA
	 * column, which getRealPathFromURI reads back.
	 */
	public static Uri addImageToContentResolver(ContentResolver cr, String title, long dateTaken,
			Location location, String directory, String filename, String filePath) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATA, filePath);
		// Without a location, latitude and longitude are left unset.
		if (location != null) {
			values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
			values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
		}
		return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static void removeImageFromContentResolver(ContentResolver cr, Uri uri) {
		cr.delete(uri, null, null);
	}

	public static String getRealPathFromURI(ContentResolver cr, Uri uri) {
		Cursor cursor = cr.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Null when the query gives no cursor or no row; the cursor is closed in every case.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
