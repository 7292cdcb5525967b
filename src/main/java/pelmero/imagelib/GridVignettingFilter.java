/*
 * Darkens every grid cell by a smoothstep factor going from 1 to 0, keeping alpha. Cell size comes
 * only from initialize, which must run before filter because setDimensions is not overridden.
 */
package pelmero.imagelib;

/**
 * Darkens each cell of a rows x cols grid towards its edges. The distance from the cell's centre
 * is measured so that the cell's corner is 1: pixels within the inner radius are kept, and the
 * brightness falls smoothly to black at the outer radius.
 */
public class GridVignettingFilter extends PointFilter {

	private float inner, outer;
	private float cellWidth, cellHeight;

	public GridVignettingFilter() {
	}

	public void setParam(float inner, float outer) {
		this.inner = inner;
		this.outer = outer;
	}

	/**
	 * width and height are the whole picture's, split evenly into rows and cols.
	 */
	public void initialize(int width, int height, int rows, int cols) {
		cellWidth = (float) width / cols;
		cellHeight = (float) height / rows;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		// Position inside the cell from -1 to 1 on each axis.
		float fx = (x + 0.5f) / cellWidth;
		float fy = (y + 0.5f) / cellHeight;
		float dx = (fx - (float) Math.floor(fx)) * 2 - 1;
		float dy = (fy - (float) Math.floor(fy)) * 2 - 1;
		// Halved so that a corner at (±1, ±1) gives 1; an edge midpoint gives about 0.71.
		float d = (float) Math.sqrt((dx * dx + dy * dy) / 2);
		if (d <= inner) {
			return rgb;
		}
		float factor;
		// Equal radii give a hard edge here, so the division below never sees zero.
		if (d >= outer) {
			factor = 0;
		} else {
			float t = (d - inner) / (outer - inner);
			// Smoothstep: with inner 0.5 and outer 1, a d of 0.75 gives t 0.5 and factor 0.5.
			factor = 1 - t * t * (3 - 2 * t);
		}
		int a = rgb & 0xff000000;
		int r = (int) ((rgb >> 16 & 0xff) * factor);
		int g = (int) ((rgb >> 8 & 0xff) * factor);
		int b = (int) ((rgb & 0xff) * factor);
		return a | (r << 16) | (g << 8) | b;
	}
}
