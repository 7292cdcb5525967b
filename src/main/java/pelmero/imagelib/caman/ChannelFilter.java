/*
 * Moves each color channel by its own fraction toward white or toward black, through per-channel
 * lookup tables built in initialize.
 */
package pelmero.imagelib.caman;

import pelmero.imagelib.transfer.TransferFilter;

public class ChannelFilter extends TransferFilter {

	float pr, pg, pb;

	public ChannelFilter() {
		this(0, 0, 0);
	}

	public ChannelFilter(float r, float g, float b) {
		this.pr = r;
		this.pg = g;
		this.pb = b;
	}

	@Override
	public void initialize() {
		initialized = true;
		rTable = makeChannelTable(pr);
		gTable = makeChannelTable(pg);
		bTable = makeChannelTable(pb);
	}

	/**
	 * A positive amount pulls i toward 255, e.g. 0.5 maps 100 to 177. Zero or a negative amount
	 * scales i down, e.g. -0.5 maps 100 to 50. Zero leaves the table as identity.
	 */
	protected int[] makeChannelTable(float amount) {
		int[] retval = new int[256];
		if (amount > 0) {
			for (int i = 0; i < 256; i++) {
				retval[i] = (int) (i + (255 - i) * amount);
			}
		} else {
			for (int i = 0; i < 256; i++) {
				retval[i] = (int) (i - (i) * (-amount));
			}
		}
		return retval;
	}
}
