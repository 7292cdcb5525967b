/*
 * Checks image helpers on small synthetic bitmaps under Robolectric. Util.applyEffect is tested
 * with effect 0, which must leave the picture unchanged, and with effect 3, sepia with a vignette,
 * also in the four-strip mode. Further tests cover ImageProxy re-applying a matrix on every
 * getBitmap call, GammaFilter used without initialisation, and ImageUtil's crop-size and YUV
 * decoding. The picture and pixels helpers build and read 40 by 40 ARGB bitmaps, and sum measures
 * brightness, so the tests can compare light and dark without exact colour values.
 */
package pelmero.imagelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pelmero.actionsnap.base.helpers.Util;
import pelmero.actionsnap.base.model.ImageProxy;
import pelmero.imagelib.caman.GammaFilter;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

	/**
	 * Fills the bitmap by cycling through the given colours in row-major order. With three
	 * colours, pixels 0, 1 and 2 take colours 0, 1 and 2, and pixel 3 takes colour 0 again. At
	 * least one colour is required, or the modulo divides by zero.
	 */
	private static Bitmap picture(int... colors) {
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		int[] pixels = new int[40 * 40];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = colors[i % colors.length];
		}
		bmp.setPixels(pixels, 0, 40, 0, 0, 40, 40);
		return bmp;
	}

	private static int[] pixels(Bitmap bmp) {
		int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
		// The stride equals the width, so rows are packed with no gap, which matches the order
		// picture writes them in.
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return pixels;
	}

	private static int sum(int c) {
		// Alpha is ignored; a mid-grey 0xff808080 gives 128 * 3 = 384.
		return (c >> 16 & 0xff) + (c >> 8 & 0xff) + (c & 0xff);
	}

	@Test
	public void effectZeroKeepsThePicture() {
		Bitmap src = picture(0xff123456, 0xffabcdef, 0xff808080);
		Bitmap out = new Util().applyEffect(src, 0, Util.SINGLE_IMAGE_MODE, 0, null);
		assertArrayEquals(pixels(src), pixels(out));
	}

	@Test
	public void sepiaEffectTurnsGreyBrownAndVignetteDarkensCorners() {
		Bitmap out = new Util().applyEffect(picture(0xff808080), 3, Util.SINGLE_IMAGE_MODE, 0,
				null);
		int centre = out.getPixel(20, 20);
		int corner = out.getPixel(0, 0);
		int r = centre >> 16 & 0xff, g = centre >> 8 & 0xff, b = centre & 0xff;
		// Mid-grey has 128 in every channel, so a sepia tone must lift red more than 20 above
		// green and green more than 20 above blue. The hex string in the message shows the actual
		// colour on failure.
		assertTrue("brownish " + Integer.toHexString(centre), r > g + 20 && g > b + 20);
		// The corner must be less than half as bright as the centre, which detects the vignette
		// without fixing its exact curve.
		assertTrue(sum(corner) < sum(centre) / 2);
	}

	@Test
	public void vignetteFollowsTheStripsOfAStripPictureTurnedHalfWay() {
		Bitmap single = new Util().applyEffect(picture(0xff808080), 3, Util.SINGLE_IMAGE_MODE, 0, null);
		// mode 0 stacks four strips, and orientation 2 leaves them stacked
		Bitmap strips = new Util().applyEffect(picture(0xff808080), 3, 0, 2, null);
		// y = 5, 15, 25 and 35 are the vertical centres of four 10-pixel strips in the 40-pixel
		// picture, and x = 20 is the horizontal centre. Each strip's centre must match the single
		// picture's centre, so the vignette must be applied to each strip separately.
		for (int y = 5; y < 40; y += 10) {
			assertEquals(single.getPixel(20, 20), strips.getPixel(20, y));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageProxyTransformsTheDecodedImageOnEachCall() throws Exception {
		File file = File.createTempFile("proxy", ".png");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture(0xff808080).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Matrix half = new Matrix();
		half.postScale(0.5f, 0.5f);
		ImageProxy fromFile = new ImageProxy(file.getPath(), 40);
		// The first call makes the next one a repeat, so 20 shows the half scale was applied again
		// to the freshly decoded 40-pixel image rather than compounded to 10.
		fromFile.getBitmap(half);
		assertEquals(20, fromFile.getBitmap(half).getWidth());

		Matrix turn = new Matrix();
		turn.postRotate(180);
		// Six bytes form a 2x2 frame: four luma values followed by one chroma pair, the layout
		// decodeYUV420SP reads.
		ImageProxy frame = new ImageProxy(new byte[] {0x10, 0x50, (byte) 0x90, (byte) 0xd0, (byte) 128, (byte) 128}, 2, 2);
		// Two calls with the same 180-degree turn must give identical pixels, so the turn is not
		// accumulated between calls.
		assertArrayEquals(pixels(frame.getBitmap(turn)), pixels(frame.getBitmap(turn)));
	}

	@Test
	public void gammaBelowOneBrightensWithoutInitialize() {
		Bitmap out = new GammaFilter(0.5f).filter(picture(0xff808080), null);
		// 128 becomes 0xb5 = 181, which fits 255 * (128/255)^0.5 ≈ 180.7 rounded, with the gamma
		// acting as the exponent.
		assertEquals(0xffb5b5b5, out.getPixel(5, 5));
	}

	@Test
	public void cropCenterSizeKeepsLargestCentredRatio() {
		// -1, -1 sets no ratio and keeps the full size. A 1:1 ratio gives the shorter side
		// squared, 768 by 768. 768:256 is 3:1, so the full width of 1024 is kept and the height
		// 1024 / 3 = 341.33 is truncated to 341.
		assertArrayEquals(new int[] { 1024, 768 }, ImageUtil.cropCenterSize(1024, 768, -1, -1));
		assertArrayEquals(new int[] { 768, 768 }, ImageUtil.cropCenterSize(1024, 768, 1, 1));
		assertArrayEquals(new int[] { 1024, 341 }, ImageUtil.cropCenterSize(1024, 768, 768, 256));
	}

	@Test
	public void decodeYuvFillsGivenBufferOnlyWhenLargeEnough() {
		// 2x2 frame: four Y values, then one V,U pair; pure red in video range is Y 81, U 90, V 240.
		byte[] red = { 81, 81, 81, 81, (byte) 240, 90 };
		int[] big = new int[10];
		// Ten slots cover the 2 * 2 = 4 pixels, so the given array itself is filled and returned.
		assertSame(big, ImageUtil.decodeYUV420SP(red, 2, 2, big));
		// Index 3 is the bottom-right pixel, which decodes to near-full red with opaque alpha.
		assertEquals(0xfffe0000, big[3]);
		int[] small = new int[3];
		// Three slots are too few for four pixels, so a new array of exactly width * height is
		// returned instead.
		int[] out = ImageUtil.decodeYUV420SP(red, 2, 2, small);
		assertNotSame(small, out);
		assertEquals(4, out.length);
	}
}
