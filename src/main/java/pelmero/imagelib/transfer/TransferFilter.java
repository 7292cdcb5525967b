/*
 * Recolours pixels through one 256-entry lookup table per colour channel and leaves alpha alone.
 * filter builds the tables lazily through initialize before handing over to PointFilter.
 * Subclasses either change transferFunction or override initialize to fill the tables another way.
 */
package pelmero.imagelib.transfer;

import android.graphics.Bitmap;

import pelmero.imagelib.PixelUtils;
import pelmero.imagelib.PointFilter;

/**
 * Maps each channel through its own 256-entry table; alpha is kept.
 */
public class TransferFilter extends PointFilter {

	protected int[] rTable, gTable, bTable;
	/**
	 * The tables are built by filter when this is false, so a subclass clears it to have them
	 * rebuilt. filterRGB itself never builds them.
	 */
	protected boolean initialized = false;

	public TransferFilter() {
	}

	@Override
	public Bitmap filter(Bitmap src, Bitmap dst) {
		if (!initialized) {
			initialize();
		}
		return super.filter(src, dst);
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		// Masking after each arithmetic shift drops the sign bits copied down from alpha:
		// 0x80FF4020 gives a 0x80000000, r 255, g 64, b 32, which then index the tables. An entry
		// above 255 would spill into the next channel's bits.
		int a = rgb & 0xff000000;
		int r = rgb >> 16 & 0xff;
		int g = rgb >> 8 & 0xff;
		int b = rgb & 0xff;
		return a | (rTable[r] << 16) | (gTable[g] << 8) | bTable[b];
	}

	/**
	 * Builds one table from transferFunction and shares it among the three channels.
	 */
	public void initialize() {
		initialized = true;
		rTable = gTable = bTable = makeTable();
	}

	protected int[] makeTable() {
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			// Index i becomes i/255 in 0..1, and the result is scaled by 255 and rounded; with the
			// identity, i = 128 gives 0.50196 * 255 = 128.0, so entry 128 holds 128.
			table[i] = PixelUtils.clamp(Math.round(255 * transferFunction(i / 255f)));
		}
		return table;
	}

	/**
	 * Takes and returns a value between 0 and 1; the identity unless overridden.
	 */
	protected float transferFunction(float v) {
		return v;
	}
}
