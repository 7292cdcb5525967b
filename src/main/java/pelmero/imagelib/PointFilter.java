/*
 * Template for per-pixel filters: filter copies the source into one int array, calls setDimensions
 * and then filterRGB in row-major order, and writes the array back.
 */
package pelmero.imagelib;

import android.graphics.Bitmap;

/**
 * Runs filterRGB over every pixel of the source and writes the results into the destination.
 * Source and destination may be the same bitmap, since all pixels are read before any is written.
 */
public abstract class PointFilter {

	/**
	 * A null dst gets a new ARGB_8888 bitmap of the source's size; it is returned either way.
	 */
	public Bitmap filter(Bitmap src, Bitmap dst) {
		int width = src.getWidth();
		int height = src.getHeight();
		// A given dst must be mutable and at least the source's size, since setPixels writes the
		// whole area.
		if (dst == null) {
			dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		setDimensions(width, height);

		// One int per pixel, so a large picture needs width*height*4 bytes at once.
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++) {
				pixels[i] = filterRGB(x, y, pixels[i]);
			}
		}
		dst.setPixels(pixels, 0, width, 0, 0, width, height);
		return dst;
	}

	/**
	 * Called with the source size before the first filterRGB of each filter call.
	 */
	public void setDimensions(int width, int height) {
	}

	public abstract int filterRGB(int x, int y, int rgb);
}
