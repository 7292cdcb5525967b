/*
 * Reads and writes the app's settings in a private SharedPreferences file named after the app_name
 * string, and maps stored positions onto string and int arrays from resources. Numeric settings
 * are stored as strings and parsed back with Integer.parseInt, so a non-numeric stored value
 * throws NumberFormatException. Every setter writes through the single editor created in the
 * constructor and calls commit right away, so each change is written before the method returns.
 * Index-based getters need resource arrays longer than the stored index, or they throw
 * ArrayIndexOutOfBoundsException.
 */
package pelmero.actionsnap.base.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.evrevia.actioncam.base.R;

import pelmero.actionsnap.base.helpers.Util;

public class PreferencesWrapper {
	private static final String TAG = "PreferencesWrapper";
	private Context context;
	/**
	 * Created once and reused; a put on it is persisted only by the commit that follows.
	 */
	private SharedPreferences.Editor prefEditor;
	private SharedPreferences settings;	
	
	public PreferencesWrapper(Context context){
		this.context = context;
		settings = this.context.getSharedPreferences(this.context.getString(R.string.app_name), Context.MODE_PRIVATE);
		prefEditor = settings.edit();
	}
	
	private Resources getResources(){
		return context.getResources();
	}
	
	public int getTimeIntervalPos(){
		// A position into the interval arrays, not an interval value; an absent key defaults to
		// position 0.
		return Integer.parseInt(settings.getString("intervalId","0"));
	}
	

	public int getTimeInterval(){
		String[] modes = getTimeIntervalValues();
		int pos = getTimeIntervalPos();
		
		// intervalValues and intervalNames are indexed by the same position, so both arrays must
		// list intervals in the same order.
		return Integer.parseInt(modes[pos]);
	}
	
	public String getTimeIntervalName(){
		// Reads the position directly rather than through getTimeIntervalPos, with the same
		// default of 0.
		int pos = Integer.parseInt(settings.getString("intervalId","0"));
		return getTimeIntervalOptions()[pos];
	}
		
	
	public String[] getTimeIntervalOptions(){
		return getResources().getStringArray(R.array.intervalNames);
	}
	
	public String[] getTimeIntervalValues(){
		return getResources().getStringArray(R.array.intervalValues);
	}
	
	public void setTimeInterval(int newMode){
		setTimeInterval(Integer.toString(newMode));
	}
	
	public void setTimeInterval(String newMode){
		prefEditor.putString("intervalId", newMode);
		prefEditor.commit();
	}
	
	public int getPictureNum(){
		int[] map = getResources().getIntArray(R.array.modeImageNum);
		// modeImageNum is indexed by image mode, so the default mode 1 reads its second entry.
		return map[getImageMode()];
	}
	
	public void toggleSoundMode(){
		// Reads the current value, with its default of true, and stores the inverse.
		prefEditor.putBoolean("shutter_sound", !getShutterPreference());
		prefEditor.commit();
	}
	

	public void toggleSquareMode(){
		prefEditor.putBoolean("crop_square", !getSquarePreference());
		prefEditor.commit();
	}
	
	public int getSinglePhotoMode(){
		return Util.SINGLE_IMAGE_MODE;
	}

	public String getVerbalImageMode(){
		return getVerbalImageMode(getImageMode());
	}
	
	public String getVerbalImageMode(int  imageMode){
		// imageMode indexes modeStrings directly, so mode numbers must be valid positions in that
		// array.
		return getResources().getStringArray(R.array.modeStrings)[imageMode];
	}
	
	public String getEngVerbalImageMode(int  imageMode){
		return getResources().getStringArray(R.array.modeStringsNotTranslated)[imageMode];
	}
	
	public String getVerbalImageEffectMode(){
		return getVerbalImageEffectMode(getImageMode(), getEffectMode());
	}
	
	public String getVerbalImageEffectMode(int imageMode, int effectMode){
		return getVerbalImageMode(imageMode) + " " + getVerbalEffectMode(effectMode);
	}
	
	public String getVerbalEffectMode(int effectMode){
		return getResources().getStringArray(R.array.effectModeStrings)[effectMode];
	}
	
	public String getEngVerbalEffectMode(int effectMode){
		return getResources().getStringArray(R.array.effectModeStringsNotTranslated)[effectMode];
	}
	
	public int nextImageMode(int curr){		
		
		// Cycles through availableModeNum in resource order; e.g. with entries 1, 2, 4 and curr 4,
		// the match is at index 2 and (2 + 1) % 3 gives index 0, so 1 is returned.
		String[] modes = getResources().getStringArray(R.array.availableModeNum);
		int n = modes.length;
		for (int i=0;i<n;i++){
			if (curr == Integer.parseInt(modes[i])){
				return Integer.parseInt(modes[(i+1) % n]);
			}
		}
		
		//not found, return to the start
		return Integer.parseInt(modes[0]);
	}
	
	public int getImageModesCount(){
		return getResources().getStringArray(R.array.availableModeNum).length;
	}
	
	public void setImageMode(int newMode){
		prefEditor.putString("imageMode", Integer.toString(newMode));
		prefEditor.commit();
	}
	
	public int getImageMode(){
		// Image mode 1 applies when nothing has been stored.
		return Integer.parseInt(settings.getString("imageMode","1"));
	}
	
	public String[] getImageModeStrings(){
		
		return  getResources().getStringArray(R.array.availableModeNum);
	}
	
	public Drawable getImageModeIconDrawable(int mode){
		// The TypedArray is recycled only after the drawable has been fetched from it.
		TypedArray icons = getResources().obtainTypedArray(R.array.modeIcons);
		Drawable icon = icons.getDrawable(mode);
		icons.recycle();
		return icon;
	}
	
	public int getImageModeNum(int pos){
		String[] modes = getImageModeStrings();
		// pos is an index into availableModeNum; the returned value is the mode number stored
		// there.
		return Integer.parseInt(modes[pos]);
	}
	
	public int getEffectModesCount(){
		return getEffectModeStrings().length;
	}
	
	public int getEffectMode(){
		String[] modes = getEffectModeStrings();
		// Defaults to the first entry of availableEffectNum when nothing is stored.
		return Integer.parseInt(settings.getString("effectMode", modes[0]));
	}
	
	public void setEffectMode(int newMode){
		prefEditor.putString("effectMode", Integer.toString(newMode));
		prefEditor.commit();
	}
	
	public String[] getEffectModeStrings(){
		return getResources().getStringArray(R.array.availableEffectNum);
	}
	
	
	public int getEffectModeNum(int pos){
		String[] modes = getEffectModeStrings();
		return Integer.parseInt(modes[pos]);
	}
	
	public String getEffectPack(int effectMode){
		String[] packs = getEffectPacks();
		// An empty entry in effectPack is returned as null, so callers see no pack for that
		// effect.
		if (packs[effectMode].equals("")){
			return null;
		}
		else {
			Log.d("TEST", packs[effectMode]);
			return packs[effectMode];
		}
	}
	
	public String[] getEffectPacks(){
		return getResources().getStringArray(R.array.effectPack);
	}
	
    public int[] newEffectList() {
        return getResources().getIntArray(R.array.newEffectNum);
    }

    public boolean isNewEffect(int effectMode) {
        // Linear scan over newEffectNum, re-read from resources on every call.
        for (int newEffect : newEffectList()) {
            Log.d(TAG, String.format("isNewEffect %d %d", effectMode, newEffect));
            if (newEffect == effectMode) return true;
        }
        return false;
    }

	public boolean getShutterPreference(){
		return settings.getBoolean("shutter_sound",true);
	}
	
	public boolean getSquarePreference(){
		return settings.getBoolean("crop_square",false);
	}

	public boolean getHdPreference(){
		return settings.getBoolean("hd_enabled", false);
	}
	
	public void setHdPreference(boolean v){
		prefEditor.putBoolean("hd_enabled", v);
		prefEditor.commit();
	}
	
	public void toggleHdPreference(){
		prefEditor.putBoolean("hd_enabled", !getHdPreference());
		prefEditor.commit();
	}
	
	public int getNetworkMsgID(){
		return Integer.parseInt(settings.getString("network_msg_id","0"));
	}
	
	public void setNetworkMsgID(int msg_id){
		prefEditor.putString("network_msg_id", Integer.toString(msg_id));
		prefEditor.commit();
	}
	
	public String getLastServerSync(){
		return settings.getString("last_server_sync", ""); //return empty string if not exist
	}
	
	public void setLastServerSync(String val){
		prefEditor.putString("last_server_sync", val);
		prefEditor.commit();
	}
	
	public String getLastLaunchVersion(){
		// Defaults to 1.0 when no launch has recorded a version.
		return settings.getString("last_launch_version","1.0");
	}
	
	public void setLastLanuchVersion(String newVersion){
		prefEditor.putString("last_launch_version", newVersion);
		prefEditor.commit();
	}
	
	public boolean isFirstLaunch(){
		// True until setFirstLaunch stores otherwise.
		return settings.getBoolean("is_first_launch",true);
	}
	
	public void setFirstLaunch(boolean firstLaunch){
		prefEditor.putBoolean("is_first_launch",firstLaunch);
		prefEditor.commit();
	}
	
	//advance to the next timer interval, wrapping around, and return its position
	public int increaseTimerInterval(){
		int currentInterval = getTimeIntervalPos();
		// Wraps around the names array; e.g. with 4 options, position 3 becomes (3 + 1) % 4 = 0.
		currentInterval = (currentInterval + 1) % getTimeIntervalOptions().length;
		setTimeInterval(currentInterval);
		return currentInterval;
	}
	
	public boolean isBoughtPack(String packName){
		// The pack name itself is the preference key, so it shares the key space with the other
		// settings keys.
		return settings.getBoolean(packName, false);
	}
	
	public void boughtPack(String packName){
		prefEditor.putBoolean(packName, true);
		prefEditor.commit();
	}
	
	public String getLayoutPack(int layoutMode) {
        String[] packs = getLayoutPacks();
        // Same empty-to-null rule as getEffectPack, applied to layoutPack.
        if (packs[layoutMode].equals("")) {
            return null;
        } else {
            return packs[layoutMode];
        }
    }
	
	public String[] getLayoutPacks() {
        return getResources().getStringArray(R.array.layoutPack);
    }
}
