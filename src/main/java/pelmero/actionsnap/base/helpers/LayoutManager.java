/*
 * Applies the same purchase check to layouts: a free layout passes, and any other layout needs its
 * "INAPP-" prefixed pack recorded as bought.
 */
package pelmero.actionsnap.base.helpers;

import android.content.Context;

import pelmero.actionsnap.base.model.PhotoLayout;
import pelmero.actionsnap.base.model.PreferencesWrapper;

public class LayoutManager {
	private static final String PACK_PREFIX = "INAPP-";
	
	/**
	 * A null layout yields false.
	 */
	static public boolean isBought(Context context, PhotoLayout layout) {
		boolean bought = false;
		PreferencesWrapper pref = new PreferencesWrapper(context);
		if (layout != null) {
			if (layout.isFree()) {
				bought = true;
			} else {
				String packName = PACK_PREFIX + layout.getPack();
				if (pref.isBoughtPack(packName))
					bought = true;
			}
		}
			
		return bought;
	}
	
	/**
	 * Records the pack under the same prefixed key that isBought reads.
	 */
	static public void boughtPack(Context context, String packId) {
		PreferencesWrapper pref = new PreferencesWrapper(context);
		pref.boughtPack(PACK_PREFIX + packId);
	}
}
