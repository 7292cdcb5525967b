/*
 * Holds one image, from a file path or a raw YUV420SP camera frame, and decodes it into a cached
 * Bitmap only when a getter asks. Path images get their size from ImageUtil.getImageBound and
 * decode through smartDecode; frames convert through decodeYUV420SP using any buffer given to
 * setBuffer. Once bmp exists, getWidth and getHeight report its size; reset recycles it, and clear
 * also drops the frame and buffer.
 */
package pelmero.actionsnap.base.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import pelmero.imagelib.ImageUtil;

/**
 * Automatically decoded image when needed.
 */
public class ImageProxy {
	private static final String TAG = "ImageProxy";
	
	Bitmap bmp;
	/**
	 * Raw YUV420SP frame; needDecode is true exactly while this is non-null.
	 */
	byte[] yuv;
	int[] buffer;
	int orientation;
	/**
	 * For paths these start as the getImageBound result and are overwritten with the decoded
	 * bitmap's size.
	 */
	int width, height;
	String path;
	
	@SuppressWarnings("unused")
	public ImageProxy(String path, int tWidth){
		this(path,tWidth,0);
	}
	
	@SuppressWarnings("unused")
	public ImageProxy(String path, int tWidth, int orientation){
		this.path = path;
		// getImageBound yields width in bound[0] and height in bound[1]; nothing is decoded yet.
		int[] bound = ImageUtil.getImageBound(path, tWidth);
		width = bound[0];
		height = bound[1];
		this.orientation = orientation;
		Log.d(TAG, String.format("init %d %d", width, height));
	}
	
	@SuppressWarnings("unused")
	public ImageProxy(byte[] data, int width, int height){
		this(data,width,height,0);
	}
	
	@SuppressWarnings("unused")
	public ImageProxy(byte[] data, int width, int height, int orientation){
		this.yuv = data;
		this.width = width;
		this.height = height;
		this.orientation = orientation;
		this.path = null;
	}
	
	@SuppressWarnings("unused")
	public Bitmap getBitmap(){
		// A path is decoded again on every call, replacing bmp; only the frame branch reuses the
		// cached bitmap.
		if (path != null){
			return getBitmapFromPath();
		} else{
			if (bmp == null){
				int[] pixels = ImageUtil.decodeYUV420SP(yuv, width, height, buffer);
				bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			}
			return bmp;
		}
	}
	
	@SuppressWarnings("unused")
	public Bitmap getBitmap(Matrix m){
		if (path != null && bmp == null){
			bmp = getBitmapFromPath();
		} else if (bmp == null || bmp.getWidth() != width || bmp.getHeight() != height){
			int[] pixels = ImageUtil.decodeYUV420SP(yuv, width, height, buffer);
			bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		} 
		
		// bmp stays the decoded image, so each call transforms it afresh.
		return Bitmap.createBitmap(bmp, 0, 0, width, height, m, true);
	}
	
	@SuppressWarnings("unused")
	public Bitmap getBitmap(int targetWidth, int targetHeight){
		if (path != null){
			// After a successful decode, bmp and width are already set, so getBitmap(m) skips
			// decoding and the scale uses the decoded width; e.g. targetWidth 512 over width 1024
			// gives 0.5.
			getBitmapFromPath(Math.max(targetWidth, targetHeight));
		}
		float scale = targetWidth*1f/this.width;
		Matrix m= new Matrix();
		m.postScale(scale,scale);
		return getBitmap(m);
	}
	
	public Bitmap getBitmapByRatio(int ratio1, int ratio2){
		// A ratio1 of 0 or less, such as ResultImageConfig's default -1, returns the full bitmap
		// uncropped.
		if (ratio1>0){
			return ImageUtil.cropCenter(getBitmap(), ratio1, ratio2);
		} else {
			return getBitmap();
		}
	}
	
	public int[] getBitmapSizeByRatio(int ratio1, int ratio2){
		return ImageUtil.cropCenterSize(getWidth(), getHeight(), ratio1, ratio2);
	}
	
	private Bitmap getBitmapFromPath(int maxBitmapSize){
		bmp = ImageUtil.smartDecode(path, maxBitmapSize);
		if (bmp != null){
			width = bmp.getWidth();
			height = bmp.getHeight();
		}
		
		return bmp;
	}
	
	private Bitmap getBitmapFromPath(){
		// Bounds the decode by the larger stored dimension.
		return getBitmapFromPath((width > height) ? width : height);
	}
	
	public void reset(){
		if (bmp != null){
			bmp.recycle();
			bmp = null;
		}
	}
	
	public void clear(){
		reset();
		yuv = null;
		buffer = null;
	}
	
	public ImageProxy setBuffer(int[] buf){
		this.buffer = buf;
		return this;
	}
	
	public int getWidth(){
		if (bmp == null){
			return width;
		} else {
			return bmp.getWidth();
		}
	}
	
	public int getHeight(){
		if (bmp == null){
			return height;
		} else {
			return bmp.getHeight();
		}
	}
	
	public int getOrientation(){
		return orientation;
	}
	
	public boolean needDecode(){
		return yuv != null;
	}
}
