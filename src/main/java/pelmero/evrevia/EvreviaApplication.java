/*
 * Holds state shared across activities: the signed-in user and the photo picked for viewing. The
 * user is kept in memory and rebuilt from the stored JSON on first request, while logout blanks
 * the stored credentials and drops the in-memory user.
 */
package pelmero.evrevia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pelmero.evrevia.model.EvreviaPhoto;
import pelmero.evrevia.model.EvreviaUser;

public class	EvreviaApplication
extends Application {
	private EvreviaUser mUser;
	private EvreviaPhoto mCurrentPhoto;

	public void setCurrentUser(EvreviaUser user) {
		mUser = user;
	}

	public EvreviaUser getCurrentUser() {
		// Lazily restores the user from the JSON saved under userJSON. When that text is not valid
		// JSON, the exception is printed and null is returned, so callers must handle null.
		if(mUser == null) {
			SharedPreferences settings = getSharedPreferences(Constant.EVREVIA_PREF_NAME, Context.MODE_PRIVATE);
			String userJSON = settings.getString("userJSON", "");
			Log.d("EvreviaUser", userJSON);
			try {
				mUser = new EvreviaUser(new JSONObject(userJSON), true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mUser;
	}

	public void logout() {
		SharedPreferences settings = getSharedPreferences(Constant.EVREVIA_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor		prefEditor = settings.edit();
		prefEditor.putString("username", "");
		prefEditor.putString("password", "");
		prefEditor.putString("credential", "");
		prefEditor.putString("userJSON", "");
		prefEditor.commit();

		// Dropping the in-memory user makes the next getCurrentUser read the now-blank preference
		// again.
		setCurrentUser(null);
	}

	public void setCurrentPhoto(EvreviaPhoto photo) {
		mCurrentPhoto = photo;
	}

	public EvreviaPhoto getCurrentPhoto() {
		return mCurrentPhoto;
	}
}
