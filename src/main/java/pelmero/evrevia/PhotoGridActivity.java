/*
 * Base activity that shows a user's photos as a four-column grid, filled from a first page cached
 * for one day or from the network, with further pages loaded on demand. Subclasses supply the page
 * fetch and, when hosted in a profile tab, the tab and root activity. LoadPhotoListTask adds each
 * page to mPhotoList on the UI thread. updateGrid then refreshes the adapter, resizes the grid and
 * restarts LoadImageGridThumbsTask, which caches the thumbnails that the adapter reads. Messages
 * to mLoadMoreHandler, from the adapter or the profile scroll view, trigger loadMore;
 * mPhotoListTask and mLastLoadPid keep it to one request per page at a time.
 */
package pelmero.evrevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import pelmero.evrevia.model.EvreviaImage;
import pelmero.evrevia.model.EvreviaPhoto;
import pelmero.evrevia.model.EvreviaUser;

public abstract class PhotoGridActivity extends Activity {
	private static final int DIALOG_ERR = 3;
	/**
	 * Page size for each list request; loadMore stops once the list holds more than LIMIT photos.
	 */
	protected static int PER_PAGE = 32;
	protected static int LIMIT = 160;
	/**
	 * One day in milliseconds: 60*60*24*1000 = 86,400,000; a saved page older than this is fetched
	 * again.
	 */
	private static final long CACHE_TIMEOUT = 60L*60L*24L*1000L;
	private static final String TAG = "PhotoGridActivity";
	private List<EvreviaPhoto> mPhotoList;
	private PhotoListAdapter mAdapter;
	/**
	 * Kept so that onPause and later runs can cancel them; a non-null mPhotoListTask also blocks
	 * loadMore.
	 */
	private LoadImageGridThumbsTask mThumbsTask;
	private LoadPhotoListTask mPhotoListTask;
	/**
	 * Last pid that a page was requested after; loadMore skips a repeat for the same pid, so
	 * repeated bottom-reached messages fetch a page only once.
	 */
	private String mLastLoadPid;
	/**
	 * Message for the DIALOG_ERR dialog, shown after a page load whenever it is non-null.
	 */
	private String mFailMsg;
	private ProfileTab.LoadProfileTask mProfileTask;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mPhotoList = new ArrayList<EvreviaPhoto>();
		initView(savedInstanceState);
	}
	
	@Override
	public void onPause(){
		if(mThumbsTask!=null && !mThumbsTask.isCancelled())
			mThumbsTask.cancel(true);
		if(mProfileTask!=null && !mProfileTask.isCancelled())
			mProfileTask.cancel(true);
		if(mPhotoListTask!=null && !mPhotoListTask.isCancelled()){
			mPhotoListTask.cancel(true);
			// Cleared so that after resume loadMore may request the cancelled page again.
			mLastLoadPid = null;
		}
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The tab shown last owns the profile's scroll view, so its grid gets the next pages.
		if(getProfileTab()!=null)
			getProfileTab().getScrollView().setReachBottomHandler(mLoadMoreHandler);
		// Resuming redraws the grid and restarts the thumbnail pass that onPause cancelled.
		updateGrid();
	}
	
	protected void initView(Bundle savedInstanceState){
		Log.d(TAG,"initView "+toString());
        setContentView(R.layout.evrevia_grid_view);
        EvreviaApplication app = (EvreviaApplication)getApplicationContext();
        EvreviaUser user = app.getCurrentUser();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        
        // The cached first page and its owner are written by LoadPhotoListTask when save_to_cache
        // is set; the defaults force a refresh.
        String localJSON = settings.getString("localJSON", "");
        long localJSONtime = settings.getLong("localJSONtime", 0L);
        String localUsername = settings.getString("localUsername", "");
        
        final String username = user.getUserName();
        //if grid view data being cached is proper, read from cache
        initGrid();
        // A page saved at time t is used until t + 86,400,000 ms, and only for the same username.
        if("".equals(localJSON) || 
        	localJSONtime + CACHE_TIMEOUT<System.currentTimeMillis() ||
        	!localUsername.equals(username)){
        	refresh(savedInstanceState);
        }else{
        	mPhotoList.addAll(NetworkUtil.parsePhotoList(localJSON));
        }
        // Runs with the cached list, or with an empty one while refresh is still fetching; the
        // fetched page calls updateGrid again.
        updateGrid();
	}
	
	protected void refresh(Bundle savedInstanceState){
		mThumbsTask = null;
		// A reload starts again from the first page, so the per-page guard is reset.
		mLastLoadPid = null;
		Log.d(TAG,"refresh");
		EvreviaMain root = getRootActivity();
		ProfileTab pt = getProfileTab();
		if(root!=null)
			root.showLoading();
		
		if(mPhotoListTask!=null)
			mPhotoListTask.cancel(true);
		mPhotoListTask = new LoadPhotoListTask();
		// Arguments: no max pid, so the first page; PER_PAGE items; save to cache; reload, which
		// replaces the list instead of appending to it.
		mPhotoListTask.execute(null, PER_PAGE, true,true);
		
		if(mProfileTask!=null)
			mProfileTask.cancel(true);
		// Profile info is fetched again alongside the list; with a ProfileTab the task also gets
		// the tab and the root.
		mProfileTask = new ProfileTab.LoadProfileTask();
		if(pt!=null)
			mProfileTask.execute(this, pt, root);
		else
			mProfileTask.execute(this);
	}
	
	protected void loadMore(){
		mThumbsTask = null;
		
		// One page request at a time, and none once the list exceeds LIMIT: with full 32-photo
		// pages, a list of 160 still allows a sixth page, after which 192 stops further loads.
		if(mPhotoListTask!=null || mPhotoList.size() > LIMIT)
			return;
		
		String last_pid=null;
		if(mPhotoList.size()>0){
			last_pid = mPhotoList.get(mPhotoList.size()-1).getPid();
		}
		// An empty list has no last pid, so loading more first needs a page from refresh.
		if(last_pid!=null && !last_pid.equals(mLastLoadPid)){
			mLastLoadPid = last_pid;
			mPhotoListTask = new LoadPhotoListTask();
			EvreviaMain root = getRootActivity();
			if(root!=null)
				root.showLoading();
			Toast.makeText(this, getString(R.string.evrevia_loading), Toast.LENGTH_SHORT).show();
			// Three arguments leave reload false, so the page is appended; save_to_cache is false,
			// so only the first page is cached.
			mPhotoListTask.execute(last_pid,PER_PAGE, false);
		}
	}
	  
	private void initGrid(){
		Log.d(TAG,"initGrid");
        GridView gridview = (GridView) findViewById(R.id.gridview);
        ProfileTab pt = getProfileTab();
        // Inside a ProfileTab the tab's scroll view signals the bottom, so the adapter gets no
        // handler; without a tab, the adapter signals when it draws the last item.
        if(pt!=null){
        	mAdapter = new PhotoListAdapter(this, mPhotoList, null);
            pt.getScrollView().setReachBottomHandler(mLoadMoreHandler);
        }else
        	mAdapter = new PhotoListAdapter(this, mPhotoList, mLoadMoreHandler);
        gridview.setAdapter(mAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// A position equal to the list size, one past the last photo, asks for more
            	// instead of opening a photo.
            	if(position==mPhotoList.size()){
            		loadMore();
            		return;
            	}
            	((EvreviaApplication) getApplicationContext())
	             	.setCurrentPhoto(mPhotoList.get(position));
	        	Activity root = getRootActivity();
	      		if(root!=null){
	      			Intent intent = new Intent(root.getBaseContext(),ViewSinglePhoto.class);
	      		}else{
	      			Intent intent = new Intent(getBaseContext(),ViewSinglePhoto.class);
	      		}
            	
            	// ViewSinglePhoto reads the photo from the application's current photo, set just
            	// above, not from the intent.
            	Intent intent = new Intent(getApplicationContext(),ViewSinglePhoto.class);
        	    startActivity(intent);
            }
        });
    }
	
	/**
	 * Hooks for subclasses: by default the height is resized and there is no root or profile tab,
	 * which the null checks here allow.
	 */
	protected boolean updateGridHeight(){ return true;}
	protected EvreviaMain getRootActivity() { return null; }
	protected ProfileTab getProfileTab() { return null; }
	 
	private void updateGrid(){
		Log.d(TAG,"updateGrid");
		GridView gridview = (GridView) findViewById(R.id.gridview);
		mAdapter.notifyDataSetChanged();
		// The empty-state text shows only when no photo is loaded.
		if(mPhotoList.size()>0)
			findViewById(R.id.grid_empty_text).setVisibility(View.INVISIBLE);
		else
			findViewById(R.id.grid_empty_text).setVisibility(View.VISIBLE);
		
		if(updateGridHeight()){
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float density = metrics.density;
			int width = (int) (82.0f * density + 0.5f);
			int num_columns = 4;
			int extra_height = 25;
			int num = mPhotoList.size();
			// The grid is sized to hold every row: with 10 photos, rows = (10+3)/4 = 3, and at
			// density 1.5 the height is (3*82+25)*1.5+0.5 = 407 pixels.
			int num_rows = (num+num_columns-1)/num_columns;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gridview.getLayoutParams();
			lp.height = (int) ((num_rows*82.0f+extra_height)*density + 0.5f);
			Log.d(TAG, "lp.height "+lp.height);
			gridview.setLayoutParams(lp);
		}
		// Each update restarts the thumbnail pass over the current list.
		if(mThumbsTask!=null)
			mThumbsTask.cancel(true);
		mThumbsTask = new LoadImageGridThumbsTask();
        mThumbsTask.execute(PhotoGridActivity.this);
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog err_dialog = null;
	    switch(id) {
	    // Only DIALOG_ERR builds a dialog; any other id returns null.
	    case DIALOG_ERR:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(mFailMsg)
	    	       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   // OK clears the message and closes the activity.
	    	        	   mFailMsg = null;
	    	        	   finish();
	    	           }
	    	       });
	    	err_dialog = builder.create();
	        break;
	    default:
	        break;
	    }
		return err_dialog;
    }
	/**
	 * Caches the thumbnail of each photo in a snapshot of the list and refreshes the adapter as
	 * they arrive, so the cells pick them up from the cache.
	 */
	private class LoadImageGridThumbsTask 
			extends AsyncTask<Activity,Object,Object> {
		int mSize;
		List<EvreviaPhoto> mList;
		@Override
		protected void onPreExecute(){
			mList = new ArrayList<EvreviaPhoto>(mPhotoList);
		}
		@Override
		protected Object doInBackground(Activity... params){
			if(params.length<1)
				return null;
			Log.d(TAG, "loadImageGridThumbsTask");
			
			// The pass reads a copy taken on the UI thread, so photos added during the pass wait for
			// the next one.
			mSize = mList.size();
			Activity activity = params[0];
			Log.d(TAG, mSize + " " + mAdapter.getCount());
			// Cancellation is checked between images, so a cancelled pass stops after the current
			// one.
			for(int i=0; i<mSize && !isCancelled(); i++){
				try {
					EvreviaImage thumb = mList.get(i).getThumb();
					String img_url = thumb.getUrl();
					GlobalResources.cacheImage(img_url,activity,false);
					publishProgress(img_url,i);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG, "finish loadImagrGridThumbsTask");
			return null;
		}
		@Override
		protected void onProgressUpdate(Object... progress){
			if(progress.length>1 && progress[0] instanceof String && progress[1] instanceof Integer){
				int i = (Integer) progress[1];
				// The adapter is refreshed at items 0, 6, 12 and so on to limit redraws;
				// onPostExecute covers the rest.
				if(i%6 == 0)
					mAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onPostExecute(Object result){
			mAdapter.notifyDataSetChanged();
		}
	}
    
    /**
     * Fetches one page through getPhotoListJSON. The optional arguments, in order, are max pid,
     * limit, save-to-cache and reload, with defaults null, 0, false and false.
     */
    private class LoadPhotoListTask extends AsyncTask<Object,Object,Object> {
		/**
		 * Set from the fourth argument in the background and read in onPostExecute on the UI
		 * thread.
		 */
		boolean reload = false;
		@Override
		protected void onPreExecute() {
			setProgressBarVisibility(true);
			setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			Log.d("LoadPhotoListTask","start LoadPhotoListTask");
			String max_pid = null;
			int limit = 0;
			boolean save_to_cache = false;
			if(params.length>0)
				max_pid = (String) params[0];
			if(params.length>1)
				limit = (Integer) params[1];
			if(params.length>2)
				save_to_cache = (Boolean) params[2];
			if(params.length>3)
				reload = (Boolean) params[3];
			String json = getPhotoListJSON(max_pid, limit);
			EvreviaApplication app = (EvreviaApplication)getApplicationContext();
	        EvreviaUser user = app.getCurrentUser();
	        List<EvreviaPhoto> temp_list = NetworkUtil.parsePhotoList(json);
	        // Only a non-empty page is cached, so an empty reply keeps the earlier cache.
	        if(temp_list.size()>0 ){
		        if(save_to_cache){
		        	SharedPreferences settings = getPreferences(MODE_PRIVATE);
		        	SharedPreferences.Editor editor = settings.edit();
		        	editor.putString("localUsername",user.getUserName());
		        	editor.putString("localJSON",json);
		        	editor.putLong("localJSONtime",System.currentTimeMillis());
		        	editor.commit();
		        }
	        }
			return temp_list;
		}
		
		/**
		 * The list that the adapter and the thumbnail task read changes only here, on the UI thread.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Log.d("LoadPhotoListTask","onPostExecute");
			List<EvreviaPhoto> temp_list = (List<EvreviaPhoto>) result;
			// An empty page changes nothing, even on reload, so the photos already shown stay.
			if(temp_list.size()>0){
				if(reload)
					mPhotoList.clear();
				mPhotoList.addAll(temp_list);
			}
			// A cancelled task comes here too, through onCancelled; a reload's task may hold the field.
			if(mPhotoListTask == this)
				mPhotoListTask = null;
			updateGrid();
			if(mFailMsg!=null)
				showDialog(DIALOG_ERR);
			EvreviaMain root = getRootActivity();
			if(root!=null)
				root.hideLoading();
		}
		
		/**
		 * A page that arrives after a pause or a reload cancelled its task still shows. A task
		 * cancelled before it ran has no page, and frees the field for the next load.
		 */
		@Override
		protected void onCancelled(Object result) {
			if(mPhotoListTask == this)
				mPhotoListTask = null;
			if(result != null)
				onPostExecute(result);
		}
    }
    
    /**
     * Subclasses return the JSON for one page, given the pid to continue after (null for the first
     * page) and the page size; it runs on the task's background thread.
     */
    abstract protected String getPhotoListJSON(String max_pid,int limit);
    
    /**
     * Built with the activity on the UI thread, so loadMore runs there whichever thread sends the
     * message.
     */
    private Handler mLoadMoreHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	loadMore();
        }
    };
    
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
        	// Reload fetches the first page and the profile again, replacing the list.
        	refresh(null);
        	ret = true;
        } else if (item.getItemId() == R.id.logout) {
            EvreviaApplication app =
                (EvreviaApplication) getApplicationContext();
            // After logout the splash screen starts and this activity closes.
            app.logout();
            
            Intent intent = new Intent(getBaseContext(), SplashScreen.class);
            this.startActivity(intent);
            this.finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
