/*
 * Tones a picture by looking up each pixel's grey level in three 256-entry channel tables, which
 * makeTables builds from the tone colour and the contrast. setContrast rebuilds them, so filterRGB
 * does only lookups and keeps alpha.
 */
package pelmero.imagelib;

/**
 * Sepia toning through per-channel tables indexed by the pixel's grey level. Each channel is
 * pushed from grey by the tone colour's offset from its own grey, fully at mid grey and not at all
 * at black or white; contrast stretches the grey level around mid grey first.
 */
public class FastSpeiaFilter extends PointFilter {

	private int color;
	private float contrast = 1;
	private int[] rTable, gTable, bTable;

	public FastSpeiaFilter() {
		this(0x704214);
	}

	public FastSpeiaFilter(int color) {
		this.color = color;
		makeTables();
	}

	public void setContrast(float contrast) {
		this.contrast = contrast;
		makeTables();
	}

	private void makeTables() {
		int r = color >> 16 & 0xff;
		int g = color >> 8 & 0xff;
		int b = color & 0xff;
		// The offsets weigh to zero under these weights, so a toned pixel's grey level equals the
		// stretched level l, apart from rounding and clamping.
		float grey = 0.299f * r + 0.587f * g + 0.114f * b;
		rTable = makeTable(r - grey);
		gTable = makeTable(g - grey);
		bTable = makeTable(b - grey);
	}

	/**
	 * E.g. offset 40 with contrast 1 maps grey 128 to 168 and leaves 0 and 255 as they are.
	 */
	private int[] makeTable(float offset) {
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			// E.g. contrast 2 maps 64 to 1, and 192 to 255, clamped from 257.
			int l = PixelUtils.clamp(Math.round((i - 127.5f) * contrast + 127.5f));
			float weight = 4f * l * (255 - l) / (255 * 255);
			table[i] = PixelUtils.clamp(Math.round(l + offset * weight));
		}
		return table;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int a = rgb & 0xff000000;
		int r = rgb >> 16 & 0xff;
		int g = rgb >> 8 & 0xff;
		int b = rgb & 0xff;
		// The weights sum to 1000, so l never exceeds 255 and is always a valid table index.
		int l = (299 * r + 587 * g + 114 * b) / 1000;
		return a | (rTable[l] << 16) | (gTable[l] << 8) | bTable[l];
	}
}
