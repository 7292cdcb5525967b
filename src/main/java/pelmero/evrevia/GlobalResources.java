package pelmero.evrevia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;

public class GlobalResources {
	
	public static final int UPLOADER_ID = 243;
	public static final String INTENT_UPLOAD_PROGRESS_UPDATE = "pelmero.evrevia.UPLOAD_PROGRESS_UPDATE";

	private static final String TAG = "GlobalResources";
	
	
	public static final int NRETRIES = 10;
	public static final int API_DELAY_MS = 1000;	// 1000ms = 1 second
	public static final int ERROR_DELAY_MS = API_DELAY_MS;	// 1000ms = 1 second

	
	/**
	 * Returns null if the stream cannot be decoded as an image.
	 */
	public static Bitmap getBitmapFromURL(String url) throws JSONException, IOException {
		URL _url = new URL(url);
		URLConnection conn = _url.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		  
		Bitmap bm = BitmapFactory.decodeStream(bis);
		bis.close();
		is.close();
		return bm;
	}
	
	
	/**
	 * Downloads the given url to the download directory, naming the file the given filename.
	 * If no filename is given, the filename will be stripped from the url.
	 * 
	 * @param 	url
	 * 			The URL of the image to download.
	 * @param	filename
	 * 			The filename of the image to save to.
	 * @return	
	 * 			A string specifying whether the download failed or not.
	 * 			"success: <message>" was returned if the download succeeded.
	 * 			"fail: <message>" was returned if the download failed.
	 * 			A failure message is returned if there is no download directory.
	 * @throws IOException
	 * 			
	 */
	public static String downloadImage(String url, String filename, boolean show_progress, Context context) throws IOException {
		// An empty path means external storage or the download folder is unavailable.
		String dlpath = getDownloadDir();
		if (!dlpath.equals("")) {
			return downloadImage(url, filename, dlpath, show_progress, context);
		} else {
			// This failure returns the localized message, not a "fail: " string.
			return context.getString(R.string.evrevia_failed_to_save_image);
		}
	}
	public static String downloadImage(String image_url, String filename, String dirname_with_path, boolean show_progress, Context context) throws IOException {
		String save_filename = "";
		// establish image file name
		if (filename.equals("")) {
			// Takes everything after the last slash, e.g. a URL ending in "/p/a.jpg" gives
			// "a.jpg".
			save_filename = image_url.substring(image_url.lastIndexOf("/") + 1);
		} else {
			save_filename = filename;
		}
		
		// open http connection
		URL url = new URL(image_url);
		URLConnection con = url.openConnection();
		
		if (con == null) {
			Log.e(TAG, "Failed to open connection while trying to download \"" + image_url + "\".");
			return "fail: Failed to open connection";
		}
		
		// getContentLength gives -1 when the server sends no length.
		double total = con.getContentLength();
		double received = 0;
		// Checked before touching the disk, so a non-image response creates no file or folder.
		if(con.getContentType() == null || !con.getContentType().contains("image")) {
			// incorrect content type
			Log.e(TAG, "File at URL \"" + image_url + "\" is not an image.");
			return "fail: File is not an image";
		}
		
		// check the directory
		File dir = new File(dirname_with_path);
		if (!dir.exists()) {
			// mkdir creates only the last level; the parent must already exist.
			dir.mkdir();
		}
		
		// do download
		InputStream is = con.getInputStream();
		if (is != null) {
			Log.d(TAG, "download " + save_filename);
			
			// open file output stream
			File img_file = new File(dirname_with_path, save_filename);
			FileOutputStream os = new FileOutputStream(img_file);
								
			final int BUFFER_SIZE = 1024;
		    byte[] buffer = new byte[BUFFER_SIZE];
		    int bufferLength = 0;
		    
		    // A download cut short leaves no partial file, which the cache would take for a whole one.
		    try {
			    while ( (bufferLength = is.read(buffer)) != -1 ) {
			    	os.write(buffer, 0, bufferLength);
			        received += BUFFER_SIZE;
			    }
		    } catch (IOException e) {
		    	os.close();
		    	img_file.delete();
		    	throw e;
		    } finally {
			    is.close();
			    os.close();
		    }
		}
		else {
			return "fail: Failed to get input stream";
		}
		return "success: Image path = " + dirname_with_path + "/" + save_filename;
	}
	
	/**
	 * True if the path already exists or could be created; null or empty gives false.
	 */
	public static boolean checkDir(String dir_name) {
		boolean result = false;
		if (dir_name != null && !dir_name.equals("")) {
			File dir_chk = new File(dir_name);
			if (dir_chk.exists() || dir_chk.mkdir()) {
				result = true;
			}
		}
		return result;
	}
	
	public static String getAppDir() {
		String app_dir = "";
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The trailing slash matters, since getDownloadDir appends "download" directly.
			app_dir = Environment.getExternalStorageDirectory().toString() + "/Evrevia/";
        }
		if (!checkDir(app_dir)) {
			app_dir = "";
		}
		return app_dir;
	}
	
	/**
	 * Gets the cached image bitmap for the given image_url.
	 * 
	 * @param	image_url
	 * 			The url to the resource
	 * @param	callingActivity
	 * 			The Activity that is calling this method
	 * @return	
	 * 			the Bitmap image of the image, or null if it has not been cached.
	 * @throws IOException
	 * 			
	 * @throws InterruptedException 
	 */
	public static Bitmap getCachedImage(String image_url, Activity callingActivity) throws MalformedURLException, IOException, InterruptedException {
		// check cache
		String filename = convertUrlToFilename(image_url);
		// With a null activity the cache dir is empty and the path becomes "/" plus the filename.
		File img_cache = new File(getCacheDir(callingActivity) + "/" + filename);
		Bitmap bm = null;
		if (img_cache.exists()) {
			// decodeFile returns null if the file cannot be decoded.
			bm = BitmapFactory.decodeFile(img_cache.getAbsolutePath());
		}
		return bm;
	}
	
	/**
	 * Gets the cache path.
	 * 
	 * @param	callingActivity
	 * 			The Activity that is calling this method
	 * @return	
	 * 			the absolute path of the cache directory, or an empty string if there is none.
	 */
	public static String getCacheDir(Activity callingActivity) {
		String cache_dir = "";
		
		if (callingActivity != null) {
			if (callingActivity.getCacheDir() != null) {
				cache_dir = callingActivity.getCacheDir().getAbsolutePath();
			}
		}
		return cache_dir;
	}
	
	public static String getDownloadDir() {
		String app_dir = getAppDir();
		String download_dir = "";
		if (app_dir != null && !app_dir.equals("")) {
			download_dir = app_dir + "download";
		}
		if (!checkDir(download_dir)) {
			download_dir = "";
		}
		return download_dir;
	}
	
	/**
	 * Downloads the given image_url to the internal cache directory, naming the file after the url.
	 * The download is skipped if the file is already cached, and retried until it exists.
	 * 
	 * @param 	image_url
	 * 			The URL of the image to download.
	 * @param	callingActivity
	 * 			The Activity that is calling this method
	 * @return	
	 * 			true if the image exists in the cache afterwards.
	 * @throws IOException
	 * 			
	 * @throws InterruptedException 
	 */
	public static boolean cacheImage(String image_url, Activity callingActivity, boolean show_progress) throws MalformedURLException, IOException, InterruptedException {
		
		String dl_dir = getCacheDir(callingActivity);
		String dl_filename = convertUrlToFilename(image_url);

		// computed saved cache directory
		File img_cache = new File(dl_dir + "/" + dl_filename);
		
		// check if downloaded
		// if not, download image
		int total_tries = 0;
		// At most NRETRIES downloads, one second apart. Only the file's existence counts, not
		// downloadImage's result string. An IOException escapes instead of being retried.
		while (total_tries < NRETRIES && !img_cache.exists()) {
			if (total_tries > 0) {
				sleep(ERROR_DELAY_MS);
				Log.e(TAG, "Error retrieving image from URL \"" + image_url + "\". Retrying.");
			}
			downloadImage(image_url, dl_filename, dl_dir, show_progress, callingActivity.getApplicationContext());
			total_tries ++;
		}
		
		// check file existence
		return img_cache.exists();
	}

	/**
	 * Swallows interruption; Thread.sleep clears the interrupt flag when it throws, so callers
	 * cannot see it.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * E.g. "a:b/c" becomes "ab_c"; the colon has no special meaning in the regex.
	 */
	private static String convertUrlToFilename(String url) {
		return url.replaceAll(":", "").replace("/", "_");
	}
}
