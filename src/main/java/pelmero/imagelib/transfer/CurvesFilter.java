/*
 * Fills the three channel tables of TransferFilter from Curve objects instead of transferFunction.
 * Setting new curves clears initialized, so the tables are rebuilt on the next filter call.
 */
package pelmero.imagelib.transfer;

/**
 * One curve for all three channels, or one curve each for red, green and blue.
 */
public class CurvesFilter extends TransferFilter {

	private Curve[] curves = { new Curve() };

	public CurvesFilter() {
	}

	@Override
	public void initialize() {
		initialized = true;
		// One curve gives one array shared by red, green and blue; otherwise indexes 0, 1 and 2
		// feed red, green and blue.
		if (curves.length == 1) {
			rTable = gTable = bTable = curves[0].makeTable();
		} else {
			rTable = curves[0].makeTable();
			gTable = curves[1].makeTable();
			bTable = curves[2].makeTable();
		}
	}

	public void setCurve(Curve curve) {
		curves = new Curve[] { curve };
		initialized = false;
	}

	/**
	 * Takes the red, green and blue curves in that order.
	 */
	public void setCurves(Curve[] curves) {
		this.curves = curves;
		initialized = false;
	}
}
