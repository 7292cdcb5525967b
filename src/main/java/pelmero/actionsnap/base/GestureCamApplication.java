/*
 * Application object that keeps the session's captured images in one shared list and saves bitmaps
 * as JPEGs under DCIM/ACTION_CAM on external storage. Every save goes through writeImage, which
 * compresses the bitmap and then stamps the EXIF Make and Model tags. The three public writers
 * differ only in the target folder and in whether the file is also registered with the media
 * content resolver. getCacheDir is overridden to point at the hidden .ori folder inside that
 * directory, so every caller of the cache directory also lands on external storage.
 */
package pelmero.actionsnap.base;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.evrevia.actioncam.base.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import pelmero.actionsnap.base.helpers.ImageManager;
import pelmero.actionsnap.base.model.ImageProxy;
import pelmero.evrevia.EvreviaApplication;

public class GestureCamApplication extends EvreviaApplication {
	private static final String TAG="AppContext";

	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	public static final String APP_TITLE = "ACTION_CAM";
	
	private List<ImageProxy> images = new Vector<ImageProxy>();
	
	/**
	 * Each proxy's clear is called before the list is emptied, because the proxies are unreachable
	 * afterwards.
	 */
	public void reset(){
		for (ImageProxy ip : images){
			ip.clear();
		}
		images.clear();
	}
	
	/**
	 * Returns the live list, not a copy, so callers see and change the shared state directly.
	 */
	public List<ImageProxy> getImages(){
		return images;
	}
	
	public void addImage(byte[] img, int w, int h, int orientation){
		images.add(new ImageProxy(img, w, h, orientation));
	}
	
	public void addExternalImage(String path, int w, int h, int orientation){
		// Only the longer side is kept, so 640x480 passes 640.
		images.add(new ImageProxy(path, (w > h)?w:h, orientation));
	}
	
	public File getDir(){
		File sdDir = Environment.getExternalStorageDirectory();
		File dir = new File(String.format("%s/DCIM/%s", sdDir, APP_TITLE));
		if (!dir.exists()) {
			Log.d(TAG, "not exist");
			dir.mkdir();
		}
		
		return dir;
	}
	
	@Override
	public File getCacheDir(){
		// Calls getDir first, which also creates the parent folder, since mkdir makes only the
		// last level.
		File cache = new File(String.format("%s/.ori", getDir()));
		if (!cache.exists()) {
			Log.d(TAG, "create cache on sd");
			cache.mkdir();
		}
		
		return cache;
	}
	
	public int getVersionCode(){
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returns 0 for an unknown version when the package lookup fails.
			return 0;
		}
		
		return packageInfo.versionCode;
	}
	
	public String writeToSdCard(Bitmap img, int quality, String title, String progressIdx, String tag_model){
		String fileName = String.format("%s/%s%s.jpg", getDir().getPath(), title, progressIdx);
		
		return writeImage(img, quality, fileName, tag_model);
	}
	
	public String writeToSdCache(Bitmap img, int quality, String title, String progressIdx, String tag_model){
		String fileName = String.format("%s/%s%s.jpg", getCacheDir().getPath(), title, progressIdx);
		
		return writeImage(img, quality, fileName, tag_model);
	}
	
	public String writeToSdWithContentResolver(
			Bitmap img,
			int quality,
			String title,
			String progressIdx,
			String tag_model){
		ContentResolver cr = getContentResolver();
		// The timestamp is taken before the file is written and is stored in the media record.
		final long t = System.currentTimeMillis();
		String dir = getDir().getPath();
		String filename = String.format("%s%s.jpg", title, progressIdx);
		String fullPath = String.format("%s/%s", dir, filename);
		String fileUri = writeImage(
				img,
				quality,
				fullPath,
				tag_model);
		if (fileUri == null) {
			return null;
		}
		final Uri result = ImageManager.addImageToContentResolver(cr, title, t, null, dir, filename, fullPath);
		
		if (result == null) {
			return null;
		}
		Log.d(TAG, "result = " + result.toString());
		Log.d(TAG, "fileUri = " + fileUri.toString());
		
		return result.toString();
	}
	
	private String writeImage(Bitmap img, int quality, String fileName, String tag_model){
		File file = new File(fileName);
		
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(file);
			boolean result = img.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
			// The stream is closed before ExifInterface opens the same file, so it reads the
			// finished JPEG.
			outStream.close();
			Log.d(TAG, String.format("onPictureTaken : %d", result?1:0));
			
			ExifInterface exifInterface = new ExifInterface(file.getPath());
			Log.d(TAG, String.format("File path : %s", file.getPath()));
			exifInterface.setAttribute("Make", getResources().getString(R.string.app_name));
			exifInterface.setAttribute("Model", tag_model);
			// saveAttributes writes the Make and Model tags back into the file.
			exifInterface.saveAttributes();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return Uri.fromFile(file).toString();
	}
}
