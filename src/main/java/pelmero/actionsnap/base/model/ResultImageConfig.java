/*
 * Mutable settings for the final image, defaulting to side 1024, orientation 0 and ratios -1.
 */
package pelmero.actionsnap.base.model;

public class ResultImageConfig {

	//image configuration on the final image
	public int effectMode;
	public int imageMode;

	public final static int DEFAULT_SIDE = 1024;
	
    public int side = DEFAULT_SIDE;

	public int orientation = 0;

    /**
     * A ratio1 of -1 makes ImageProxy.getBitmapByRatio skip cropping.
     */
    public int ratio1 = -1;
    public int ratio2 = -1;
}
