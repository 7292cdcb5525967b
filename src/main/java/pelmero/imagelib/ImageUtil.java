/*
 * Bitmap helpers for bounded file decoding, centre cropping, scaling and NV21-to-ARGB conversion.
 * getImageBound and cropCenterSize give the sizes that smartDecode and cropCenter produce, from
 * the header or the numbers alone, because each pair shares the same sizing code.
 */
package pelmero.imagelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {

	/**
	 * Decodes the file with no side longer than maxSide: a power-of-two inSampleSize first, then
	 * scaling to the size getImageBound gives. Returns null when the file cannot be decoded.
	 */
	public static Bitmap smartDecode(String path, int maxSide) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the header into outWidth and outHeight; no pixels are
		// allocated.
		BitmapFactory.decodeFile(path, opts);
		int[] bound = boundOf(opts.outWidth, opts.outHeight, maxSide);

		int longSide = Math.max(opts.outWidth, opts.outHeight);
		// Halves the sample size while the sampled long side stays at least maxSide, so the final
		// scaling shrinks rather than enlarges: 4000 with maxSide 1024 stops at sample 2 and
		// decodes 2000 wide.
		int sample = 1;
		// maxSide is -1 when an unreadable file's bound was used; the file is then decoded as it is.
		while (maxSide > 0 && longSide / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		// Scaled only when the sampled size misses the bound; e.g. 2000x1500 becomes 1024x768.
		if (bmp != null && (bmp.getWidth() != bound[0] || bmp.getHeight() != bound[1])) {
			bmp = Bitmap.createScaledBitmap(bmp, bound[0], bound[1], true);
		}
		return bmp;
	}

	/**
	 * The width and height smartDecode gives for the file, read from its header only.
	 */
	public static int[] getImageBound(String path, int maxSide) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return boundOf(opts.outWidth, opts.outHeight, maxSide);
	}

	/**
	 * Kept as it is when the long side fits, else scaled so the long side is maxSide; e.g.
	 * 4000x3000 with maxSide 1024 gives 1024x768.
	 */
	private static int[] boundOf(int width, int height, int maxSide) {
		int longSide = Math.max(width, height);
		if (longSide <= maxSide) {
			return new int[] { width, height };
		}
		float scale = (float) maxSide / longSide;
		// Each side is at least 1, so a thin picture does not round to 0: 5000x2 with maxSide 100
		// gives 100x1.
		return new int[] { Math.max(1, Math.round(width * scale)),
				Math.max(1, Math.round(height * scale)) };
	}

	/**
	 * The largest centred area of ratio1:ratio2 (width:height); the whole bitmap when ratio1 is 0
	 * or less.
	 */
	public static Bitmap cropCenter(Bitmap bitmap, int ratio1, int ratio2) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] size = cropCenterSize(w, h, ratio1, ratio2);
		// The same object comes back when nothing is cropped.
		if (size[0] == w && size[1] == h) {
			return bitmap;
		}
		// Offsets round down, so an odd leftover pixel falls to the right or bottom: cutting 768
		// rows to 341 starts at row 213 and leaves 214 below.
		return Bitmap.createBitmap(bitmap, (w - size[0]) / 2, (h - size[1]) / 2,
				size[0], size[1]);
	}

	/**
	 * The size cropCenter keeps, rounded down; e.g. 1024x768 with 1:1 gives 768x768, and with
	 * 3:1 gives 1024x341.
	 */
	public static int[] cropCenterSize(int width, int height, int ratio1, int ratio2) {
		if (ratio1 <= 0) {
			return new int[] { width, height };
		}
		// Compares the aspect ratios by cross-multiplying in long so large sizes cannot overflow;
		// a picture wider than the ratio has its sides cut.
		if ((long) width * ratio2 > (long) height * ratio1) {
			return new int[] { (int) ((long) height * ratio1 / ratio2), height };
		} else {
			return new int[] { width, (int) ((long) width * ratio2 / ratio1) };
		}
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Converts an NV21 frame (a full Y plane, then interleaved V and U for each 2x2 block) to
	 * opaque ARGB with the BT.601 video-range formulas. The pixels go into buffer when it holds
	 * at least width*height values, else into a new array; either is returned.
	 */
	public static int[] decodeYUV420SP(byte[] yuv, int width, int height, int[] buffer) {
		int frameSize = width * height;
		// Reusing a large enough buffer saves an allocation on every frame.
		int[] rgb = (buffer != null && buffer.length >= frameSize) ? buffer : new int[frameSize];
		int p = 0;
		for (int j = 0; j < height; j++) {
			// Each VU row serves two image rows and holds width bytes, hence j>>1.
			int uvp = frameSize + (j >> 1) * width;
			int u = 0, v = 0;
			for (int i = 0; i < width; i++, p++) {
				int y = (yuv[p] & 0xff) - 16;
				if (y < 0) {
					y = 0;
				}
				// A new V,U pair is read at every even column and shared by that pixel and the
				// next.
				if ((i & 1) == 0) {
					v = (yuv[uvp++] & 0xff) - 128;
					u = (yuv[uvp++] & 0xff) - 128;
				}
				// 1.164, 1.596, 0.813, 0.391 and 2.018 in fixed point with 10 fraction bits.
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v) >> 10;
				int g = (y1192 - 833 * v - 400 * u) >> 10;
				int b = (y1192 + 2066 * u) >> 10;
				rgb[p] = 0xff000000 | (PixelUtils.clamp(r) << 16) | (PixelUtils.clamp(g) << 8)
						| PixelUtils.clamp(b);
			}
		}
		return rgb;
	}
}
