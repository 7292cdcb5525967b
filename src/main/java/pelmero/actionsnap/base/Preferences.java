/*
 * Settings screen that stores its values in a shared-preferences file named after the app. It
 * routes taps on the about, market and evrevia entries to other activities. One listener serves
 * all entries and dispatches on the preference key, and each branch starts its target and then
 * finishes this screen.
 */
package pelmero.actionsnap.base;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.evrevia.actioncam.base.R;

public class Preferences extends PreferenceActivity{
	private static final String TAG="PreferenceActivity";

	Preference.OnPreferenceClickListener mOPCL=new Preference.OnPreferenceClickListener(){

		@Override
		public boolean onPreferenceClick(Preference p) {
			// Returning true at the end marks the click as handled for every key, whether it
			// matched a branch or not.
			String key=p.getKey();
			if (key.equals("about")){
				Intent i=new Intent(getApplicationContext(), About.class);
				Preferences.this.startActivity(i);
				Preferences.this.finish();
			} else if (key.equals("market")){
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.market_uri)));
				Preferences.this.startActivity(i);
				Preferences.this.finish();
			} else if (key.equals("actionsnap_pro")){
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.pro_market_uri)));
				Preferences.this.startActivity(i);
				Preferences.this.finish();
			} else if (key.equals("evrevia")){
				Intent i = new Intent();
				// An explicit component in this app's own package; the flags launch it as a task
				// of its own rather than on top of this screen.
				i.setComponent(new ComponentName(getComponentName().getPackageName(), "pelmero.evrevia.EvreviaMain"));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				Preferences.this.startActivity(i);
				Preferences.this.finish();
			}
			
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file name must be set before the XML is loaded, or the entries would bind to the
		// default preferences file.
		getPreferenceManager().setSharedPreferencesName(getString(R.string.app_name));
		addPreferencesFromResource(R.xml.preferences);
		
		Preference p = this.findPreference("evrevia");
		p.setOnPreferenceClickListener(mOPCL);

		p = this.findPreference("about");
		p.setOnPreferenceClickListener(mOPCL);

		p = this.findPreference("market");
		p.setOnPreferenceClickListener(mOPCL);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy");
	}

}
