/*
 * Pulls each channel toward the matching channel of a packed RGB color by level, through lookup
 * tables built in initialize.
 */
package pelmero.imagelib.caman;

import pelmero.imagelib.transfer.TransferFilter;

public class ColorizeFilter extends TransferFilter {

	int color;
	float level;

	public ColorizeFilter(int color, float level) {
		this.color = color;
		this.level = level;
	}

	@Override
	public void initialize() {
		initialized = true;
		rTable = makeColorTable(color >> 16 & 0xff);
		gTable = makeColorTable(color >> 8 & 0xff);
		bTable = makeColorTable(color & 0xff);
	}

	private int[] makeColorTable(int channelValue) {
		int[] retval = new int[256];
		for (int i = 0; i < 256; i++) {
			// With channelValue 200 and level 0.25, input 100 becomes 100 - (-100 * 0.25) = 125; a
			// level of 1 maps every input to channelValue.
			retval[i] = (int) (i - (i - channelValue) * level);
		}
		return retval;
	}
}
