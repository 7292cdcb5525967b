/*
 * Prepares the Robolectric environment that the app's screens expect from a phone. It sets up two
 * cameras, a media player that answers any data source, a DCIM folder on external storage, and an
 * in-memory content provider under the "media" authority. Tests call setUp before opening a
 * screen, then read the provider's static rows to see what the app inserted or deleted.
 */
package pelmero;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** The host's part in a run, Robolectric playing the phone: cameras, media, DCIM and the media store. */
public class Host {
	public static void setUp() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Id 0 faces back and id 1 faces front; switching cameras is expected to open id 1.
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** The phone's media store: rows kept in memory. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so tests read it directly; it is shared by every provider instance and emptied
		 * by onCreate. Insertion order is kept, so iterator().next() is the oldest row.
		 */
		public static final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
		/**
		 * Held per instance, so the provider registered by each setUp starts ids at 1 again.
		 */
		private long nextId = 1;

		@Override
		public boolean onCreate() {
			rows.clear();
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Uri row = ContentUris.withAppendedId(uri, nextId++);
			rows.put(row, new ContentValues(values));
			return row;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only an exact row Uri such as one ending in /1 matches. A collection Uri or an
			// unknown id gives an empty cursor with the requested columns. projection must not be
			// null.
			ContentValues values = rows.get(uri);
			if (values != null) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					row[i] = values.get(projection[i]);
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Reports 1 only when the exact row Uri was present, else 0.
			return rows.remove(uri) == null ? 0 : 1;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}
}
