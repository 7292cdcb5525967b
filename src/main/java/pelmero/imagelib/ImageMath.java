/*
 * Integer linear interpolation; the result is truncated towards zero, not rounded.
 */
package pelmero.imagelib;

public class ImageMath {

	/**
	 * Goes from a at t 0 to b at t 1; e.g. t 0.1 between 100 and 200 gives 110.
	 */
	public static int lerp(float t, int a, int b) {
		return (int) (a + t * (b - a));
	}
}
