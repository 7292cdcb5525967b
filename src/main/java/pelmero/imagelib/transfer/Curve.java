/*
 * Builds a 256-entry lookup table from a knot-based tone curve. addKnot keeps the knot arrays
 * sorted by x, and makeTable computes a slope for each knot, then walks the samples and the
 * segments together in one pass.
 */
package pelmero.imagelib.transfer;

import pelmero.imagelib.PixelUtils;

/**
 * A smooth curve through knots kept in order of x, starting with (0, 0) and (1, 1). Between knots
 * it is a cubic Hermite segment whose slopes come from the neighbouring knots.
 */
public class Curve {

	private float[] xKnots;
	private float[] yKnots;

	public Curve() {
		xKnots = new float[] { 0, 1 };
		yKnots = new float[] { 0, 1 };
	}

	/**
	 * Both values are between 0 and 1; the knot is inserted before the first knot with a larger x.
	 */
	public void addKnot(float x, float y) {
		int n = xKnots.length;
		int pos = 0;
		// Using <= puts a knot whose x already exists after that knot.
		while (pos < n && xKnots[pos] <= x) {
			pos++;
		}
		float[] nx = new float[n + 1];
		float[] ny = new float[n + 1];
		System.arraycopy(xKnots, 0, nx, 0, pos);
		System.arraycopy(yKnots, 0, ny, 0, pos);
		nx[pos] = x;
		ny[pos] = y;
		System.arraycopy(xKnots, pos, nx, pos + 1, n - pos);
		System.arraycopy(yKnots, pos, ny, pos + 1, n - pos);
		xKnots = nx;
		yKnots = ny;
	}

	/**
	 * Both values are between 0 and 255.
	 */
	public void addIntKnot(int x, int y) {
		addKnot(x / 255f, y / 255f);
	}

	/**
	 * Samples the curve at i/255 for i from 0 to 255, giving values clamped to 0..255.
	 */
	public int[] makeTable() {
		float[] x = xKnots;
		float[] y = yKnots;
		int n = x.length;
		// The slope at each knot: one-sided at the two ends, central in between.
		float[] m = new float[n];
		// With only the two default knots both slopes are 1, and the table is the identity,
		// table[i] = i.
		m[0] = (y[1] - y[0]) / (x[1] - x[0]);
		m[n - 1] = (y[n - 1] - y[n - 2]) / (x[n - 1] - x[n - 2]);
		for (int k = 1; k < n - 1; k++) {
			m[k] = (y[k + 1] - y[k - 1]) / (x[k + 1] - x[k - 1]);
		}

		int[] table = new int[256];
		int seg = 0;
		for (int i = 0; i < 256; i++) {
			float t = i / 255f;
			// t only grows, so seg only moves forward.
			while (seg < n - 2 && t > x[seg + 1]) {
				seg++;
			}
			float h = x[seg + 1] - x[seg];
			float v;
			// Two knots with the same x give a zero-width segment, which takes its right y.
			if (h <= 0) {
				v = y[seg + 1];
			} else {
				float s = (t - x[seg]) / h;
				float s2 = s * s;
				float s3 = s2 * s;
				v = (2 * s3 - 3 * s2 + 1) * y[seg] + (s3 - 2 * s2 + s) * h * m[seg]
						+ (-2 * s3 + 3 * s2) * y[seg + 1] + (s3 - s2) * h * m[seg + 1];
			}
			// Hermite segments can overshoot between knots, and clamping keeps the table in
			// 0..255.
			table[i] = PixelUtils.clamp(Math.round(v * 255));
		}
		return table;
	}
}
