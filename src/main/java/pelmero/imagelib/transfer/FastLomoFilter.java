/*
 * Runs every pixel through a ContrastFilter set to brightness 1.2 and contrast 1.6, then through
 * per-channel lookup tables. Each table blends every value by weight a1 with its distance from a
 * channel of color1, then by a3 with its distance from a channel of color2. The setters change the
 * weights or colors and clear initialized so the tables count as stale. The contrast filter is
 * initialized in the constructor because filterRGB calls it directly.
 */
package pelmero.imagelib.transfer;

import pelmero.imagelib.ImageMath;

public class FastLomoFilter extends TransferFilter {
	float width, height;
	float a1, a2, a3, a4;
	int color1, color2;
	ContrastFilter cf;

	public FastLomoFilter() {
		a1 = 0.1f;
		a2 = 0.9f;
		a3 = 0.05f;
		a4 = 0.95f;
		color1 = 0xdd3399;
		color2 = 0xddffbb;
		cf = new ContrastFilter();
		cf.setBrightness(1.2f);
		cf.setContrast(1.6f);
		cf.initialize();
	}

	@Override
	public void initialize() {
		initialized = true;

		// The argument is the byte index into the packed colors: 2 selects red, 1 green, 0 blue.
		rTable = makeTable(2);
		gTable = makeTable(1);
		bTable = makeTable(0);
	}

	protected int[] makeTable(int mode) {
		int[] retval = new int[256];
		int ac1 = color1 >> mode * 8 & 0xff;
		int ac2 = color2 >> mode * 8 & 0xff;
		for (int i = 0; i < 256; i++) {
			// The second pass uses the result of the first, so color1 is applied before color2.
			retval[i] = ImageMath.lerp(a1, i, Math.abs(i - ac1));
			retval[i] = ImageMath.lerp(a3, retval[i],
					Math.abs(retval[i] - ac2));
		}
		return retval;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		// Contrast and brightness are applied before the table lookup, so the tables act on the
		// adjusted values.
		return super.filterRGB(x, y, cf.filterRGB(x, y, rgb));
	}

	@Override
	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * a2 is kept as 1 - a1; makeTable reads only a1.
	 */
	public void setAlpha1(float a1) {
		this.a1 = a1;
		this.a2 = 1 - this.a1;
		initialized = false;
	}

	public void setAlpha2(float a3) {
		this.a3 = a3;
		this.a4 = 1 - this.a3;
		initialized = false;
	}

	public void setColor1(int color1) {
		this.color1 = color1;
		initialized = false;
	}

	public void setColor2(int color2) {
		this.color2 = color2;
		initialized = false;
	}

	/**
	 * Returns the instance this filter uses, so changes to it show in this filter's output.
	 */
	public ContrastFilter getContrastFilter() {
		return cf;
	}

}
