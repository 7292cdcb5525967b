/*
 * Holds the preferences file name, and share service names paired by index with single-bit masks.
 */
package pelmero.evrevia;

public class Constant {
	public final static String EVREVIA_PREF_NAME = "EvreviaPref";
	
	public final static String[] SHARE_OPTIONS = {"facebook", "twitter", "tumblr", "weibo", "flickr", "posterous"};
	public final static int[] SHARE_MASKS = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20};
}
