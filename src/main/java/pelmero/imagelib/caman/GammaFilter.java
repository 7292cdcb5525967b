/*
 * Applies a power curve, v raised to adjust, as the TransferFilter transfer function.
 */
package pelmero.imagelib.caman;

import pelmero.imagelib.transfer.TransferFilter;

public class GammaFilter extends TransferFilter {

	private float adjust;

	public GammaFilter(float adjust) {
		this.adjust = adjust;
	}

	@Override
	protected float transferFunction(float v) {
		return (float) Math.pow(v, adjust);
	}
}
