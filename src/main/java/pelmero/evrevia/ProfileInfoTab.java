/*
 * Fills the profile info views from the application's current user, refreshes them after a profile
 * reload, and hands an image picked from the gallery to the upload screen. A reload runs a
 * ProfileTab.LoadProfileTask whose background step is followed by setInfo on the UI thread. Logout
 * returns to the splash screen.
 */
package pelmero.evrevia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import pelmero.actionsnap.base.helpers.ImageManager;
import pelmero.evrevia.model.EvreviaUser;

/**
 * Shows the current user's followings count, bio and web link, and offers an upload button that
 * opens the gallery picker. Expects to sit in a ProfileTab under EvreviaMain.
 */
public class ProfileInfoTab extends Activity implements View.OnClickListener{
	static final String TAG = "ProfileInfoTab";
	/**
	 * Request code that onActivityResult matches to recognise the picker's result.
	 */
	static final int PICK_IMAGE_REQUEST = 123;
	ProfileTab.LoadProfileTask mProfileTask;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evrevia_profile_info_tab);
		findViewById(R.id.upload_button).setOnClickListener(this);

		setInfo();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload_button:
			Log.d(TAG,"upload button click");
		    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    startActivityForResult(intent, PICK_IMAGE_REQUEST);
		    Log.d(TAG,"upload button click end");
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a completed pick starts Upload. The picked content URI is turned into a file path
		// and passed under the fileUri extra; a cancelled pick does nothing.
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK)
			startActivity(new Intent(this, Upload.class).putExtra("fileUri", ImageManager.getRealPathFromURI(getContentResolver(), data.getData())));
	}
	public void setInfo(){
        EvreviaApplication app = (EvreviaApplication)getApplicationContext();
        EvreviaUser user = app.getCurrentUser();
        // With no current user the views keep their layout text.
        if(user!=null){
			TextView text = (TextView) findViewById(R.id.profile_info_followings_count);
			text.setText(Integer.toString(user.getFollowingsCount()));
			text = (TextView) findViewById(R.id.profile_info_bio);
			text.setText(user.getDescription());
			text = (TextView) findViewById(R.id.profile_info_web);
			text.setText(user.getWeb());
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.default_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == R.id.reload) {
        	// Reload fetches the profile again and then refills the views.
        	refresh(null);
        	ret = true;
        } else if (item.getItemId() == R.id.logout) {
            EvreviaApplication app =
                (EvreviaApplication) getApplicationContext();
            app.logout();
            
            // Start the splash screen
            Intent intent = new Intent(getBaseContext(), SplashScreen.class);
            // After logout the splash screen starts and this activity closes.
            this.startActivity(intent);
            this.finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    private EvreviaMain getRootActivity(){
    	// Assumes the parent is a ProfileTab and the grandparent is EvreviaMain. Any other hosting
    	// throws on the cast or on a null parent.
    	return (EvreviaMain)getParent().getParent();
    }
    
    private ProfileTab getProfileTab(){
    	return (ProfileTab)getParent();
    }
    
    protected void refresh(Bundle savedInstanceState){
		Log.d(TAG,"refresh");
		EvreviaMain root = getRootActivity();
		ProfileTab pt = getProfileTab();
		if(root!=null)
			root.showLoading();
		
		// A reload cancels any earlier profile fetch.
		if(mProfileTask!=null)
			mProfileTask.cancel(true);
		// The subclass runs the normal profile load, then posts setInfo to the UI thread, because
		// views may only be changed there, and returns null in place of the base result.
		mProfileTask = new ProfileTab.LoadProfileTask(){
			@Override
			protected Object doInBackground (Activity... params){
				super.doInBackground(params);
				ProfileInfoTab.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setInfo();
					}
				});
				return null;
			}
		};
		// The tab and the root are passed when present, as in the photo grid's refresh.
		if(pt!=null)
			mProfileTask.execute(this, pt, root);
		else
			mProfileTask.execute(this);
	}
}
