/*
 * Color-dodges each channel against the matching channel of a fixed packed RGB color.
 * PixelUtils.interpolate mixes that result with the original value by alpha, and lookup tables are
 * built in initialize.
 */
package pelmero.imagelib.transfer;

import pelmero.imagelib.PixelUtils;

public class ColorDodgeFilter extends TransferFilter {

	int color;
	float alpha;

	public ColorDodgeFilter(int color, float alpha) {
		this.color = color;
		this.alpha = alpha;
	}

	@Override
	public void initialize() {
		initialized = true;
		rTable = makeTable(color >> 16 & 0xff);
		gTable = makeTable(color >> 8 & 0xff);
		bTable = makeTable(color & 0xff);
	}

	/**
	 * Each table entry depends only on the input value and this channel of the color, so three
	 * 256-entry tables cover every pixel.
	 */
	private int[] makeTable(int ch) {
		int[] retval = new int[256];
		for (int i = 0; i < 256; i++) {
			retval[i] = PixelUtils.interpolate(i, PixelUtils.colorDodge(i, ch),
					alpha);
		}
		return retval;
	}
}
