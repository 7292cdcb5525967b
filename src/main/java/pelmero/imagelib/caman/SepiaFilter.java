/*
 * Mixes each pixel's red, green and blue through a 3x3 weight matrix and keeps alpha unchanged. At
 * amount 0 the matrix is the identity; larger amounts move toward the sepia weights.
 */
package pelmero.imagelib.caman;

import pelmero.imagelib.PointFilter;

/*
 * A implementation of Sepia color filter.
 */
public class SepiaFilter extends PointFilter {

	private float[] rf;
	private float[] gf;
	private float[] bf;

	public SepiaFilter(float amount) {
		rf = new float[] { 1 - (0.607f * amount), 0.769f * amount,
				0.189f * amount };
		gf = new float[] { 0.349f * amount, 1 - (0.314f * amount),
				0.168f * amount };
		bf = new float[] { 0.272f * amount, 0.534f * amount,
				1 - (0.869f * amount) };
	}

	/**
	 * Sums above 255 become 255, e.g. white at amount 1 gives red 255 * (0.393 + 0.769 + 0.189) =
	 * 344, stored as 255. Truncation to int drops the fraction.
	 */
	private int clampedWeightedSum(int r, int g, int b, float[] weights) {
		int retval = (int) (r * weights[0] + g * weights[1] + b * weights[2]);
		if (retval > 255) {
			retval = 255;
		}
		return retval;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int a = rgb & 0xff000000;
		int r = rgb >> 16 & 0xff;
		int g = rgb >> 8 & 0xff;
		int b = rgb & 0xff;

		// All three outputs are computed from the same original r, g and b, so the order of the
		// calls does not matter.
		return a | (clampedWeightedSum(r, g, b, rf) << 16)
				| (clampedWeightedSum(r, g, b, gf) << 8)
				| clampedWeightedSum(r, g, b, bf);
	}

}
