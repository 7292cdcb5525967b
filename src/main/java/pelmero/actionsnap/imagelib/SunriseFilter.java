/*
 * Builds three tone curves from knots on a 0..255 scale and hands them to CurvesFilter.
 */
package pelmero.actionsnap.imagelib;

import pelmero.imagelib.transfer.Curve;
import pelmero.imagelib.transfer.CurvesFilter;

/**
 * A warm sunrise toning: reds are lifted, greens a little, and blues lowered.
 */
public class SunriseFilter extends CurvesFilter {

	public SunriseFilter() {
		Curve[] c = new Curve[3];
		c[0] = new Curve();
		// Each Curve already has end knots at 0 and 255, so black and white stay fixed.
		c[0].addIntKnot(64, 92);
		c[0].addIntKnot(192, 222);
		c[1] = new Curve();
		c[1].addIntKnot(128, 138);
		c[2] = new Curve();
		c[2].addIntKnot(64, 46);
		c[2].addIntKnot(192, 168);
		setCurves(c);
	}
}
