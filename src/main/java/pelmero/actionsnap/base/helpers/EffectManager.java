/*
 * Keeps a list of effects and decides whether an effect may be used. Free effects always pass;
 * others pass only when their pack is recorded as bought in the preferences under an "INAPP-"
 * prefixed key. boughtPack writes that same prefixed key, so both methods depend on sharing
 * PACK_PREFIX.
 */
package pelmero.actionsnap.base.helpers;

import android.content.Context;

import java.util.ArrayList;

import pelmero.actionsnap.base.model.PhototEffect;
import pelmero.actionsnap.base.model.PreferencesWrapper;

public class EffectManager {
	ArrayList<PhototEffect> effects = null;
	
	private static final String PACK_PREFIX = "INAPP-";
	
	public EffectManager() {
		this.effects = new ArrayList<PhototEffect>();
	}
	
	public void addEffect(PhototEffect effect) {
		effects.add(effect);
	}
	
	public ArrayList<PhototEffect> getAllEffect() {
		return this.effects;
	}
	
	/**
	 * A null effect returns false, and a pack "x" is looked up as "INAPP-x".
	 */
	static public boolean isBought(Context context, PhototEffect effect) {
		boolean bought = false;
		PreferencesWrapper pref = new PreferencesWrapper(context);
		if (effect != null) {
			if (effect.isFree()) {
				bought = true;
			} else {
				String packName = PACK_PREFIX + effect.getPack();
				if (pref.isBoughtPack(packName))
					bought = true;
			}
		}
			
		return bought;
	}
	
	static public void boughtPack(Context context, String packId) {
		PreferencesWrapper pref = new PreferencesWrapper(context);
		pref.boughtPack(PACK_PREFIX + packId);
	}
}
