/*
 * Converts each pixel to HSV, shifts the hue and scales saturation and value, then converts back.
 */
package pelmero.imagelib;

/**
 * Turns the hue by a number of degrees and scales saturation and value by their factors, capped
 * at full; alpha is kept.
 */
public class HsvFilter extends PointFilter {

	private float hue;
	private float saturation;
	private float value;

	public HsvFilter(float hue, float saturation, float value) {
		this.hue = hue;
		this.saturation = saturation;
		this.value = value;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int a = rgb & 0xff000000;
		int r = rgb >> 16 & 0xff;
		int g = rgb >> 8 & 0xff;
		int b = rgb & 0xff;

		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		int delta = max - min;
		float h = 0;
		if (delta > 0) {
			if (max == r) {
				// Negative when blue exceeds green, e.g. -60; the wrap below corrects this.
				h = 60f * (g - b) / delta;
			} else if (max == g) {
				h = 60f * (b - r) / delta + 120;
			} else {
				h = 60f * (r - g) / delta + 240;
			}
		}
		float s = max == 0 ? 0 : (float) delta / max;
		float v = max / 255f;

		h = (h + hue) % 360;
		// Java's % keeps the sign, so e.g. 10 turned by -30 gives -20, which becomes 340.
		if (h < 0) {
			h += 360;
		}
		s = Math.min(1, s * saturation);
		v = Math.min(1, v * value);

		// Back to RGB from the 60 degree sector the hue falls in.
		float c = v * s;
		float hp = h / 60;
		float xc = c * (1 - Math.abs(hp % 2 - 1));
		float m = v - c;
		float rf, gf, bf;
		// (int) picks the 60-degree sector; e.g. pure red turned by 120 lands in sector 2 with c
		// 1, xc 0 and m 0, which is pure green.
		switch ((int) hp) {
		case 0:
			rf = c; gf = xc; bf = 0;
			break;
		case 1:
			rf = xc; gf = c; bf = 0;
			break;
		case 2:
			rf = 0; gf = c; bf = xc;
			break;
		case 3:
			rf = 0; gf = xc; bf = c;
			break;
		case 4:
			rf = xc; gf = 0; bf = c;
			break;
		default:
			rf = c; gf = 0; bf = xc;
			break;
		}
		// The rounded values are clamped so float error cannot push a channel past 255.
		return a | (PixelUtils.clamp(Math.round((rf + m) * 255)) << 16)
				| (PixelUtils.clamp(Math.round((gf + m) * 255)) << 8)
				| PixelUtils.clamp(Math.round((bf + m) * 255));
	}
}
