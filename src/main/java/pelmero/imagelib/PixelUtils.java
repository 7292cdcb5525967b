/*
 * Integer channel arithmetic on values from 0 to 255, including burn and dodge blends.
 */
package pelmero.imagelib;

/**
 * Helpers on channel values from 0 to 255; every result is clamped to that range.
 */
public class PixelUtils {

	public static int clamp(int c) {
		if (c < 0) {
			return 0;
		}
		if (c > 255) {
			return 255;
		}
		return c;
	}

	/**
	 * Goes from v1 at f 0 to v2 at f 1.
	 */
	public static int interpolate(int v1, int v2, float f) {
		// Truncated before clamping, not rounded.
		return clamp((int) (v1 + f * (v2 - v1)));
	}

	/**
	 * Darkens base by blend: white blend leaves base, darker blend burns it towards 0.
	 */
	public static int colorBurn(int base, int blend) {
		// Blend 0 is handled apart to avoid dividing by zero; e.g. base 128 with blend 128 burns
		// to 2.
		if (blend == 0) {
			return 0;
		}
		return clamp(255 - (255 - base) * 255 / blend);
	}

	/**
	 * Brightens base by blend: black blend leaves base, lighter blend dodges it towards 255.
	 */
	public static int colorDodge(int base, int blend) {
		// Blend 255 is handled the same way; base 100 with blend 128 dodges to 200.
		if (blend == 255) {
			return 255;
		}
		return clamp(base * 255 / (255 - blend));
	}
}
