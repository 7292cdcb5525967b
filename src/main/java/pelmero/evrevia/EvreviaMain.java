/*
 * Hosts the main tabbed screen, or sends the user to SplashScreen when NetworkUtil reports no
 * login. onCreate checks login first and only then builds two tabs, each running its own activity
 * behind a custom icon-and-text indicator. onResume repeats the check, so a logout made elsewhere
 * also returns to the splash screen. The close button sends the task to the background, and the
 * options menu is forwarded to the current tab's activity.
 */
package pelmero.evrevia;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class	EvreviaMain
extends TabActivity
implements	View.OnClickListener {
	/* Private Data */
	private static final String		TAG="EvreviaMain";
	private static final int		PROFILE_TAB_ID = -1;

	/* Lifecycle */

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evrevia_main);

		// Finishing here skips tab setup entirely and removes this screen from the back stack.
		if(NetworkUtil.isLoggedIn(getApplicationContext()) == false) {
			Intent splashIntent = new Intent(getBaseContext(), SplashScreen.class);
			startActivity(splashIntent);
			finish();
		} else {
			findViewById(R.id.evrevia_close).setOnClickListener(this);
			TabHost tabHost = getTabHost();
			// tab featured
			Intent intent = new Intent().setClass(getBaseContext(), FeaturedTab.class);
			View tabItem = createTabView(tabHost.getContext(), getString(R.string.evrevia_tab_featured), R.drawable.tab_featured);
			TabHost.TabSpec		spec = tabHost.newTabSpec("featured")
				.setIndicator(tabItem)
				.setContent(intent);
			tabHost.addTab(spec);
			
			//tab Profile
			intent = new Intent().setClass(getBaseContext(), ProfileTab.class);
			tabItem = createTabView(tabHost.getContext(), getString(R.string.evrevia_tab_profile), R.drawable.tab_profile);
			spec = tabHost.newTabSpec("profile")
				.setIndicator(tabItem)
				.setContent(intent);
			tabHost.addTab(spec);

			// Tab 0 is the featured tab, the first one added.
			tabHost.setCurrentTab(0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(NetworkUtil.isLoggedIn(getApplicationContext()) == false) {
			Intent splashIntent = new Intent(getBaseContext(), SplashScreen.class);
			startActivity(splashIntent);
			finish();
		}
	}

	private static View createTabView(final Context context, final String text, int drawableId) {
		// Inflated with no parent because the TabHost attaches the view itself as the tab
		// indicator.
		View view = LayoutInflater.from(context).inflate(R.layout.evrevia_tab_item, null);
		ImageView iv = (ImageView)view.findViewById(R.id.tabIcon);
		iv.setBackgroundResource(drawableId);
		TextView tv = (TextView)view.findViewById(R.id.tabText);
		tv.setText(text);
		return view;
	}

	public void	showLoading() {
		findViewById(R.id.top_loading).setVisibility(View.VISIBLE);
	}
	public void	hideLoading() {
		findViewById(R.id.top_loading).setVisibility(View.INVISIBLE);
	}

	private void	closeEvrevia() {
		// Sends the whole task to the background instead of finishing, so the tab activities and
		// their state survive.
		moveTaskToBack(true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.evrevia_close) {
			closeEvrevia();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Opens the current tab activity's menu instead; returning false keeps this host from
		// showing a menu of its own.
		getCurrentActivity().openOptionsMenu();
		return false;
	}
}
