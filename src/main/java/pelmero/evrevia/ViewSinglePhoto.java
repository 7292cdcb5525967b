/*
 * Shows one photo taken from EvreviaApplication's current photo, with its caption, owner, upload
 * time, like count, like controls and up to six liked users' pictures. Images load through
 * GetCachedImageTask. Liking, unliking and the liked-user list each call NetworkUtil on a
 * background thread and update the views on the main thread. A null response from the like calls
 * means success, and any returned text is shown as the error.
 */
package pelmero.evrevia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pelmero.evrevia.model.EvreviaPhoto;
import pelmero.evrevia.model.EvreviaUser;

public class	ViewSinglePhoto
extends		Activity
implements	View.OnClickListener {
	private static final String		TAG = "ViewSinglePhoto";
	private static final int PROGRESS_DIALOG = 1;
	private	EvreviaPhoto				photo;
	private EvreviaApplication		context;
	private List<EvreviaUser>		mLikedUserList;

	Handler      uiHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "taskId "+getTaskId());
		
		setContentView(R.layout.evrevia_view_single_photo);

		context = (EvreviaApplication)getApplicationContext();

		photo = context.getCurrentPhoto();

		// Without a current photo there is nothing to show, so the screen closes before any view
		// is wired.
		if(photo == null) {
			finish();
		} else {
			showImage();
			showImageInfo();

			View b;

			b = findViewById(R.id.like_button);
			b.setOnClickListener(this);
			b = findViewById(R.id.unlike_button);
			b.setOnClickListener(this);
			b = findViewById(R.id.evrevia_close);
			b.setOnClickListener(this);
		}
	}

	private void	showImage() {
		String url = photo.getUrl();
		Log.d(TAG, url);
		new GetCachedImageTask().execute(this, (ImageView)findViewById(R.id.photo_view), url, true);
	}

	private void	showImageInfo() {
		// The caption row is removed from the layout when there is no text, rather than left
		// blank.
		if(photo.getDescription() != null && photo.getDescription().equals("") == false) {
			TextView tv = (TextView)findViewById(R.id.description);
			tv.setText(photo.getDescription());
		} else {
			findViewById(R.id.description).setVisibility(View.GONE);
		}

		EvreviaUser user = photo.getUser();

		TextView tv = (TextView)findViewById(R.id.profile_displayname);
		tv.setText(user.getDisplayName());

		TextView uploadTimestampView = (TextView)findViewById(R.id.upload_timestamp);
		uploadTimestampView.setText(photo.getDateInWord());

		TextView likedDescriptionView = (TextView)findViewById(R.id.liked_description);
		likedDescriptionView.setText(
			String.format(
				getString(R.string.liked_description_fs),
				photo.getLikesCount()
			)
		);

		new	GetCachedImageTask().execute(
			this,
			(ImageView)findViewById(R.id.profile_pic),
			user.getProfilePicUrl(),
			true);

		updateLikeButton();

		new LoadLikedUserTask().execute();
	}

	private void	updateLikeButton() {
		// The like and unlike buttons swap visibility, so only the action opposite to the current
		// state is offered; the count shows the photo's local like total.
		boolean liked = photo.getLiked();
		findViewById(R.id.like_button).setVisibility(liked ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.unlike_button).setVisibility(liked ? View.VISIBLE : View.INVISIBLE);
		TextView tv = (TextView)findViewById(R.id.like_count);
		tv.setText(Integer.toString(photo.getLikesCount()));
	}

	private void	likePhoto() {
		showLoading();
		new AsyncTask<Object,Object,Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				// The network call runs off the main thread, and its result goes back through
				// uiHandler because views may only be touched on the main thread.
				final String response = NetworkUtil.likePhoto(photo.getPid(), getApplicationContext());
				uiHandler.post(new Runnable() {
						public void run() {
							if(response == null) {
								// The local photo is changed only after the server call succeeds,
								// and then the buttons are redrawn from it.
								photo.like();
								updateLikeButton();
								hideLoading();
							} else {
								Log.d(TAG, "hide loading");
								hideLoading();
								Log.d(TAG, "toast");
								Toast.makeText(ViewSinglePhoto.this, response, Toast.LENGTH_LONG).show();
							}
						}
					});
				return null;
			}
		}.execute();
	}

	private void	unlikePhoto() {
		showLoading();
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				final String response = NetworkUtil.unlikePhoto(photo.getPid(), getApplicationContext());
				uiHandler.post(new Runnable() {
						public void run() {
							if(response == null) {
								// Mirrors likePhoto: the local unlike happens only on success.
								photo.unlike();
								updateLikeButton();
								hideLoading();
							} else {
								hideLoading();
								Toast.makeText(ViewSinglePhoto.this, response, Toast.LENGTH_LONG).show();
							}
						}
					});
				return null;
			}
		}.execute();
	}

	/* UI Event Handler */
	private void	closeEvrevia() {
		// Sends the task to the background rather than finishing this activity.
		moveTaskToBack(true);
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick");
		if(v.getId() == R.id.like_button) {
			likePhoto();
		} else if (v.getId() == R.id.unlike_button) {
			unlikePhoto();
		} else if(v.getId() == R.id.evrevia_close) {
			closeEvrevia();
		}
	}

	public void	showLoading() {
		findViewById(R.id.top_loading).setVisibility(View.VISIBLE);
		// Each showLoading must be matched by one hideLoading, which dismisses the same dialog id.
		showDialog(PROGRESS_DIALOG);
	}
	public void	hideLoading() {
		findViewById(R.id.top_loading).setVisibility(View.INVISIBLE);
		dismissDialog(PROGRESS_DIALOG);
	}

	@Override
		protected Dialog onCreateDialog(int id) {
		ProgressDialog	diag = null;
		switch(id){
		case PROGRESS_DIALOG:
			diag = new ProgressDialog(this);
			diag.setMessage("Loading...");
			break;
		}

		return diag;
	}

	private class LoadLikedUserTask
		extends		AsyncTask<Boolean, Object, Object> {

		@Override
		protected Object doInBackground(Boolean... params) {
			Log.d("LoadPhotoListTask", "start LoadPhotoListTask");
			String response = NetworkUtil.listLikedUsersOfPhoto(getApplicationContext(), photo.getPid());
			// The list is built on the background thread and read in onPostExecute, which runs on
			// the main thread after doInBackground returns.
			mLikedUserList = NetworkUtil.parseUserList(response, false, 75);
			// Keeps at most six users: with ten liked users, only the first six get pictures.
			if(mLikedUserList.size() > 6) {
				mLikedUserList = mLikedUserList.subList(0, 6);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Object result) {
			LinearLayout container = (LinearLayout)findViewById(R.id.liked_users_container);
			for(EvreviaUser u : mLikedUserList) {
				// Inflated with attachToRoot false so the ImageView itself is returned, then added
				// to the container and handed to the image task.
				ImageView iv = (ImageView)LayoutInflater.from(context).inflate(R.layout.evrevia_liked_user, container, false);
				container.addView(iv);
				new GetCachedImageTask().execute(ViewSinglePhoto.this, iv, u.getProfilePicUrl(), true);
			}
			container.requestLayout();
		}
	}
}
