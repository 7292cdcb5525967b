/*
 * Overlays each channel on itself, using one table shared by all three channels.
 */
package pelmero.imagelib.transfer;

public class SelfOverlayFilter extends TransferFilter {

	public SelfOverlayFilter() {
	}

	@Override
	public void initialize() {
		initialized = true;
		rTable = makeOverlayTable();
		gTable = bTable = rTable;
	}

	private int[] makeOverlayTable() {
		int[] retval = new int[256];
		for (int i = 0; i < 256; i++) {
			// For i = 128: sc = 192, mu = 64, and (192 * 128 + 127 * 64) / 255 = 128, so mid-gray
			// stays put while darker and lighter values spread apart.
			int sc = 255 - (255 - i) * (255 - i) / 255;
			int mu = i * i / 255;
			retval[i] = (sc * i + (255 - i) * mu) / 255;
		}
		return retval;
	}
}
