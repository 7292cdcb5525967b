/*
 * Overlays a fixed packed RGB color on each channel through lookup tables built in initialize.
 */
package pelmero.imagelib.transfer;

public class ColorOverlayFilter extends TransferFilter {

	int color;

	public ColorOverlayFilter(int color) {
		this.color = color;
	}

	@Override
	public void initialize() {
		initialized = true;
		rTable = makeTable(color >> 16 & 0xff);
		gTable = makeTable(color >> 8 & 0xff);
		bTable = makeTable(color & 0xff);
	}

	private int[] makeTable(int ch1) {
		int[] retval = new int[256];
		for (int i = 0; i < 256; i++) {
			int sc = 255 - (255 - i) * (255 - ch1) / 255;
			int mu = i * ch1 / 255;
			// Blends the screen value sc and the multiply value mu, weighting screen by i. Input 0
			// gives 0 and input 255 gives 255, whatever the color.
			retval[i] = (sc * i + (255 - i) * mu) / 255;
		}
		return retval;
	}
}
