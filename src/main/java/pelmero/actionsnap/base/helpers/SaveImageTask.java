/*
 * Writes the first byte array it is given to a JPEG file in the app cache directory, named by a
 * generated title, and returns that path. Extra arguments are ignored, and no arguments return
 * null.
 */
package pelmero.actionsnap.base.helpers;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import pelmero.actionsnap.base.GestureCamApplication;

public class SaveImageTask extends AsyncTask<byte[], Void, String> {
	GestureCamApplication mContext;
	
	public SaveImageTask(GestureCamApplication context){
		mContext = context;
	}
	
	@Override
	protected String doInBackground(byte[]... params) {
		if (params.length < 1) return null;
		File root = mContext.getCacheDir();
		String time = ActionsnapHelper.generateTitle();
		String filePath = String.format("%s/%s.jpg", root.toString(), time);
		
		FileOutputStream os;
		try {
			os = new FileOutputStream(filePath);
			try {
				os.write(params[0]);
			} finally {
				// Closing in finally releases the file even when write throws.
				os.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return filePath;
	}
	
}
