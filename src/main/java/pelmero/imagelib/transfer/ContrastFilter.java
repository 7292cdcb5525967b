/*
 * Brightness and contrast as a single transfer function for TransferFilter.
 */
package pelmero.imagelib.transfer;

/**
 * Scales by brightness, then stretches away from mid grey by contrast; 1 and 1 give the identity.
 */
public class ContrastFilter extends TransferFilter {

	private float brightness = 1;
	private float contrast = 1;

	public ContrastFilter() {
	}

	@Override
	protected float transferFunction(float v) {
		v = v * brightness;
		// E.g. contrast 2 maps 0.75 to 1 and 0.25 to 0; nothing is clamped here.
		return (v - 0.5f) * contrast + 0.5f;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
		initialized = false;
	}

	public void setContrast(float contrast) {
		this.contrast = contrast;
		initialized = false;
	}
}
