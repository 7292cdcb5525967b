package pelmero.evrevia;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import pelmero.evrevia.model.EvreviaUser;

public class ProfileTab extends TabActivity {

	private static final String TAG = "ProfileTab";

	/**
	 * Runs the profile fetch on a worker thread. params[0] is required; params[1] must be a
	 * ProfileTab and params[2] a EvreviaMain, and each is used only if present. View updates are
	 * posted to the UI thread because doInBackground cannot touch views.
	 */
	public static class LoadProfileTask extends AsyncTask<Activity, Object, Object> {

		@Override
		protected Object doInBackground(final Activity... params) {
			Log.d("LoadProfileTask", "start LoadPhotoListTask");
			Activity activity = params[0];
			NetworkUtil.getUserProfile(activity);
			if (params.length > 1) {
				// The cast throws ClassCastException if the second argument is any other Activity.
				final ProfileTab pt = (ProfileTab) params[1];
				pt.runOnUiThread(new Runnable() {
					public void run() {
						pt.setUserView();
					}
				});
			}
			if (params.length > 2) {
				final EvreviaMain root = (EvreviaMain) params[2];
				root.runOnUiThread(new Runnable() {
					public void run() {
						root.hideLoading();
					}
				});
			}
			return null;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "taskId " + getTaskId());
		setContentView(R.layout.evrevia_profile_tab);

		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab


		// This tab is expected to be hosted inside EvreviaMain; under any other parent the cast
		// fails and onCreate throws.
		EvreviaMain root = getRootActivity();
		Log.d(TAG, "root taskId " + root.getTaskId());

		// Create profile photo grid Intent
		intent = new Intent().setClass(root.getBaseContext(), ProfilePhotoTab.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		View tabItem = createTabView(tabHost.getContext(), getString(R.string.evrevia_tab_photos));
		// Tabs are indexed in the order they are added, so "photos" becomes index 0.
		spec = tabHost.newTabSpec("photos").setIndicator(tabItem).setContent(intent);

		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(root.getBaseContext(), ProfileLikesTab.class);
		tabItem = createTabView(tabHost.getContext(), getString(R.string.evrevia_tab_likes));
		spec = tabHost.newTabSpec("likes").setIndicator(tabItem).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(root.getBaseContext(), ProfileInfoTab.class);
		tabItem = createTabView(tabHost.getContext(), getString(R.string.evrevia_tab_info));
		spec = tabHost.newTabSpec("info").setIndicator(tabItem).setContent(intent);

		tabHost.addTab(spec);

		// Index 0 is the "photos" tab added first above.
		tabHost.setCurrentTab(0);

		setUserView();

	}
	
	public CustomScrollView getScrollView() {
		return (CustomScrollView) findViewById(R.id.scrollview);
	}

	/**
	 * Fills the header from the current user. Nothing is changed when there is no current user, so
	 * the layout keeps its previous values.
	 */
	public void setUserView() {
		EvreviaApplication app = (EvreviaApplication) getApplicationContext();
		EvreviaUser me = app.getCurrentUser();
		if (me != null) {
			ImageView profilePic = (ImageView) findViewById(R.id.profile_pic);

			TextView displayname = (TextView) findViewById(R.id.display_name);
			TextView username = (TextView) findViewById(R.id.username);

			TextView photosCnt = (TextView) findViewById(R.id.photos_count);
			TextView followersCnt = (TextView) findViewById(R.id.followers_count);

			displayname.setText(me.getDisplayName());
			username.setText("@" + me.getUserName());

			// Concatenating with "" passes text; an int given to setText would be read as a string
			// resource id.
			photosCnt.setText("" + me.getPhotosCount());
			followersCnt.setText("" + me.getFollowersCount());
			String profilePicUrl = me.getProfilePicUrl();

			new GetCachedImageTask().execute(this, profilePic, profilePicUrl, true);
		}
	}

	protected EvreviaMain getRootActivity() {
		return (EvreviaMain) getParent();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		Log.d(TAG, "onContentChanged");
		
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// The header is refreshed on every resume, so changes made on other screens appear when
		// returning here.
		setUserView();
		TabHost tabHost = getTabHost(); // The activity TabHost
		Log.d(TAG, tabHost.getCurrentTabView().toString());

		tabHost.getCurrentTabView().requestFocus();


	}

	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.evrevia_profile_tab_item, null);
		TextView tv = (TextView) view.findViewById(R.id.tabText);
		tv.setText(text);
		return view;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is delegated to the activity of the current tab; returning false keeps this
		// activity from showing one of its own.
		getCurrentActivity().openOptionsMenu();
		return false;
	}
}
