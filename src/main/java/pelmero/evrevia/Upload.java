/*
 * Lets the user caption a chosen image, pick extra share services and hand the upload to
 * UploadService. onCreate decodes a thumbnail of the file named by the fileUri extra and wires the
 * buttons. onResume loads the profile in LoadUserProfileTask, whose result decides, per service,
 * whether a checked box or a connect button shows. Connect buttons open an embedded WebView that
 * signs in with the stored username and password, and closing it reloads the profile so newly
 * linked services appear. On upload, the checked boxes are folded into a bit mask sent with the
 * file path, caption and credential.
 */
package pelmero.evrevia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import pelmero.evrevia.model.EvreviaUser;
import pelmero.evrevia.upload.UploadService;

public class	Upload
	extends     Activity
	implements	View.OnClickListener
{
    private static final String	TAG = "upload activity";
    private Handler mUiHandler = new Handler();
    static final int PICK_IMAGE_REQUEST = 0;
    /**
     * Target thumbnail side in pixels; the decode sample size is the shorter image side divided by
     * this.
     */
    static final int		THUMB_SIDE = 200;

    private String mFileUri;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	// isInit marks the first onResume after creation, which lets onResume tell the login screen
	// launched below apart from the user coming back without logging in.
	isInit = true;
	setContentView(R.layout.evrevia_upload);

	View closeButton = findViewById(R.id.evrevia_close);
	closeButton.setVisibility(View.GONE);

	loadImage();
	((Button)findViewById(R.id.upload_button)).setOnClickListener(this);
	((Button)findViewById(R.id.cancel_button)).setOnClickListener(this);
	((Button)findViewById(R.id.config_facebook)).setOnClickListener(this);
	((Button)findViewById(R.id.config_tumblr)).setOnClickListener(this);
	((Button)findViewById(R.id.config_twitter)).setOnClickListener(this);
	((Button)findViewById(R.id.config_weibo)).setOnClickListener(this);
	((Button)findViewById(R.id.config_posterous)).setOnClickListener(this);
	((Button)findViewById(R.id.config_flickr)).setOnClickListener(this);

	// closeAfterLogin is passed to SplashScreen; this activity stays underneath it and rechecks
	// login in onResume.
	if(NetworkUtil.isLoggedIn(getApplicationContext()) == false) {
	    Intent i = new Intent(this, SplashScreen.class);
	    i.putExtra("closeAfterLogin", true);
	    startActivity(i);
	}
    }

    @Override
    public void onResume() {
	super.onResume();
	if(NetworkUtil.isLoggedIn(getApplicationContext()) == false) {
	    // The first resume after onCreate is skipped because the splash screen is only now being
	    // shown; a later resume that is still logged out means the user left it, so the upload
	    // screen closes.
	    if(isInit == false) {
		finish();
	    } else {
		isInit = false;
	    }
	} else {
	    if(isInit == true) {
		isInit = false;
	    }


	    // Runs on every resume while logged in, so the share options reflect any service linked
	    // since the last visit.
	    showDialog(PROGRESS_DIALOG);
	    new	LoadUserProfileTask().execute();
	}
    }

    private void loadImage()
    {
	Bundle extras = getIntent().getExtras();
	// Without extras there is no file to upload, so the screen closes at once.
	if(extras == null) {
	    finish();
	    return;
	} else {
	    Uri	uri = Uri.parse(extras.getString("fileUri"));
	    String filePath = uri.getPath();

	    BitmapFactory.Options op = new BitmapFactory.Options();
	    op.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, op);
	    // Example: a 3000x2000 image gives bound 2000 and requests inSampleSize 2000 / 200 = 10.
	    int		bound = Math.min(op.outHeight, op.outWidth);
	    op.inSampleSize = bound / THUMB_SIDE;

	    op.inJustDecodeBounds = false;
	    Bitmap b = BitmapFactory.decodeFile(filePath, op);
	    if(b == null) {
		Toast.makeText(getApplicationContext(), getString(R.string.evrevia_cannot_load_image), Toast.LENGTH_LONG).show();
		finish();
	    }
	    ImageView iv = (ImageView)findViewById(R.id.upload_thumb);
	    iv.setImageBitmap(b);

	    // initUpload sends this plain file path to UploadService, not the URI string.
	    mFileUri = filePath;
	}
    }

    private void loadAdditionShare() {
	// Each service's value in the current user's additional-share settings drives one row through
	// setShareOption.
	EvreviaApplication context = (EvreviaApplication)getApplicationContext();
	EvreviaUser user = context.getCurrentUser();

	setShareOption(user.getAdditionalShare().getFacebook(), R.id.config_facebook, R.id.upload_facebook);
	setShareOption(user.getAdditionalShare().getTwitter(), R.id.config_twitter, R.id.upload_twitter);
	setShareOption(user.getAdditionalShare().getTumblr(), R.id.config_tumblr, R.id.upload_tumblr);
	setShareOption(user.getAdditionalShare().getWeibo(), R.id.config_weibo, R.id.upload_weibo);
	setShareOption(user.getAdditionalShare().getFlickr(), R.id.config_flickr, R.id.upload_flickr);
	setShareOption(user.getAdditionalShare().getPosterous(), R.id.config_posterous, R.id.upload_posterous);
    }


    public void		setShareOption(String value, int configId, int uploadId) {
	// A null or empty value means the service isn't linked, so its connect button shows and the
	// checkbox hides. Otherwise the button hides and the checkbox shows pre-checked.
	boolean configVisible = 
	    value == null || value.equals("");
	CheckBox cb = (CheckBox)findViewById(uploadId);
	View config = findViewById(configId);
	if(!configVisible) {
	    config.setVisibility(View.INVISIBLE);
	    cb.setVisibility(View.VISIBLE);
	    cb.setChecked(true);
	} else {
	    config.setVisibility(View.VISIBLE);
	    cb.setVisibility(View.INVISIBLE);
	}
    }

    private void	initUpload() {
	Intent uploadServiceIntent = new Intent(this, UploadService.class);
	String description = ((EditText)findViewById(R.id.description)).getText().toString();
	int	shareBit = computeShareBit();
	Log.d(TAG, "shareBit "+shareBit);
	// Everything the upload needs goes into the intent extras, because the activity finishes right
	// after startService.
	uploadServiceIntent.putExtra("fileUri", mFileUri);
	uploadServiceIntent.putExtra("description", description);
	uploadServiceIntent.putExtra("credential", NetworkUtil.getCredential(getApplicationContext()));
	uploadServiceIntent.putExtra("additionShare", shareBit);
	startService(uploadServiceIntent);
	Toast.makeText(getApplicationContext(), getString(R.string.evrevia_upload_progress), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
	int id =v.getId();
	if(id == R.id.upload_button) {
	    initUpload();
	    // Finishing right after startService leaves the upload to UploadService.
	    finish();
	} else if(id == R.id.cancel_button) {
	    finish();
	} else if(id == R.id.config_facebook) {
	    launchWebPage("http://photos.example:80/oauth2s/facebook/new");
	} else if(id == R.id.config_twitter) {
	    launchWebPage("http://photos.example:80/twitter/oauth/new");
	} else if(id == R.id.config_tumblr) {
	    launchWebPage("http://photos.example:80/tumblr/oauth/new");
	} else if(id == R.id.config_weibo) {
	    launchWebPage("http://photos.example:80/weibo/oauth/new");
	} else if(id == R.id.config_flickr) {
	    launchWebPage("http://photos.example:80/flickr/auth/new");
	} else if(id == R.id.config_posterous) {
	    launchWebPage("http://photos.example:80/posterous/auth/new");
	} else if(id == R.id.webview_close) {
	    // webview_close lives in the inflated WebView layout, and launchWebPage registers this
	    // activity as its listener.
	    closeWebView();
	}
    }

    private void closeWebView() {
	// The profile is reloaded after hiding the page so that a service linked on it shows up as a
	// checked box.
	findViewById(R.id.webview_container).setVisibility(View.GONE);
	mWebView.clearView();
	mWebView.clearHistory();
	showDialog(PROGRESS_DIALOG);
	new LoadUserProfileTask().execute();
    }

    private class LoadUserProfileTask
	extends AsyncTask<Boolean, Object, Boolean> {

	@Override
	protected Boolean doInBackground(Boolean... params) {
	    String response = NetworkUtil.getUserProfile(getApplicationContext());
	    // true means NetworkUtil returned no response text, which onPostExecute treats as success;
	    // any returned text counts as failure.
	    return response == null;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(final Boolean result)
	{
	    // The handler posts to the main thread, so the UI work runs on a later turn of the message
	    // loop, after onPostExecute returns.
	    mUiHandler.post(new Runnable() {
		    public void run() {
			if(result == true) {
			    loadAdditionShare();
			    dismissDialog(PROGRESS_DIALOG);
			} else {
			    Toast.makeText(Upload.this, getString(R.string.evrevia_cannot_connect_to_server), Toast.LENGTH_LONG).show();
			    dismissDialog(PROGRESS_DIALOG);
			    finish();
			}
		    }
		});
	}
    }

    private void	launchWebPage(String url) {
	Log.d(TAG, "launch "+url);
	setProgressBarVisibility(true);
	// Each launch discards the previous WebView and inflates a fresh one into the emptied
	// container.
	mWebView = null;
	LinearLayout container = (LinearLayout)findViewById(R.id.webview_container);
	container.removeAllViews();
	LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	// Passing the container as root attaches the layout to it and returns the container, so the
	// lookups below search inside it.
	View v = inflater.inflate(R.layout.evrevia_upload_webview, container);
	WebView wv = (WebView)v.findViewById(R.id.webview);		
	wv.setWebViewClient(new ConfigureWebViewClient());
	wv.setWebChromeClient(new ConfigureWebChromeClient());
		
	wv.getSettings().setJavaScriptEnabled(true);
	wv.getSettings().setSupportZoom(true);
	wv.getSettings().setBuiltInZoomControls(true);
	wv.getSettings().setSavePassword(false);
		
	wv.requestFocus(View.FOCUS_DOWN);

	View closeBtn = v.findViewById(R.id.webview_close);
	closeBtn.setOnClickListener(this);

	mWebView = wv;
	container.setVisibility(View.VISIBLE);
	container.invalidate();

	SharedPreferences	setting = getApplicationContext().getSharedPreferences(Constant.EVREVIA_PREF_NAME, Context.MODE_PRIVATE);
	String username = setting.getString("username","");
	String password = setting.getString("password","");
	// mLaunch makes onPageFinished clear history once, after the first page, so Back on the first
	// page closes the WebView instead of going back to the cleared content.
	mLaunch = true;
	mWebView.clearView();
	// Stores the saved username and password for this host and realm, where
	// onReceivedHttpAuthRequest looks them up when the server asks for HTTP auth.
	mWebView.setHttpAuthUsernamePassword("photos.example", "Application", username, password);
	mWebView.loadUrl(url);
    }


    @Override
    public boolean	onKeyDown(int keyCode, KeyEvent event) {
	boolean	consumed = true;
	if(keyCode == KeyEvent.KEYCODE_BACK) {
	    LinearLayout container = (LinearLayout)findViewById(R.id.webview_container);
	    // Back is taken over only while the WebView is shown: it steps back through page history,
	    // and on the first page it closes the WebView.
	    if(mWebView != null && container.getVisibility() == View.VISIBLE) {
		if(mWebView.canGoBack()) {
		    mWebView.goBack();
		} else {
		    closeWebView();
		}
		return consumed;
	    }
	}
	consumed = super.onKeyDown(keyCode, event);

	return consumed;
    }

    private class ConfigureWebViewClient
	extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // Every link loads inside this WebView instead of going to another app.
	    view.loadUrl(url);
	    return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    mUiHandler.post(new Runnable() {
		    @Override
		    public void run() {
			showLoading();
		    }
		});
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	    // Only the first page after a launch clears history; later navigations keep theirs so Back
	    // can walk through them.
	    if(mLaunch) {
		mLaunch = false;
		view.clearHistory();
	    }
	    mUiHandler.post(new Runnable() {
		    @Override
		    public void run() {
			hideLoading();
		    }
		});
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
					      String host, String realm) {
	    Log.d(TAG, host+" "+realm);
	    String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
	    // Proceeds only with a username and password pair stored for this host and realm;
	    // otherwise the auth request is cancelled.
	    if(credentials != null && credentials.length == 2) {
		// Authorized
		handler.proceed(credentials[0], credentials[1]);
	    } else {
		handler.cancel();
	    }
	}
    }

    private class ConfigureWebChromeClient
	extends WebChromeClient {
	@Override
	public void onProgressChanged(WebView view, int progress) {
	}
    }

    private int	computeShareBit() {
	int		bit = 0;
	// Each checked box ORs in Constant.SHARE_MASKS at its position, 0 to 5. For example, with only
	// the first and third boxes checked the result is SHARE_MASKS[0] | SHARE_MASKS[2], and with
	// none checked it is 0.
	bit |= shareBitFromCB(R.id.upload_facebook, 0);
	bit |= shareBitFromCB(R.id.upload_twitter, 1);
	bit |= shareBitFromCB(R.id.upload_tumblr, 2);
	bit |= shareBitFromCB(R.id.upload_weibo, 3);
	bit |= shareBitFromCB(R.id.upload_flickr, 4);
	bit |= shareBitFromCB(R.id.upload_posterous, 5);

	return bit;
    }

    private int shareBitFromCB(int resId, int pos) {
	CheckBox cb = (CheckBox)findViewById(resId);
	return cb.isChecked() ? Constant.SHARE_MASKS[pos] : 0;
    }

    /**
     * Null until launchWebPage creates one, which is why onKeyDown checks for null.
     */
    private WebView mWebView;
    private boolean mLaunch;
    private boolean isInit;
    final Activity activity = this;

    static final int PROGRESS_DIALOG = 0;
    static final int WEB_PROGRESS_DIALOG = 1;


    @Override
    protected Dialog onCreateDialog(int id) {
	ProgressDialog	diag = null;
	switch(id){
	case PROGRESS_DIALOG:
	    diag = new ProgressDialog(this);
	    diag.setMessage("Loading user setting...");
	    break;
	case WEB_PROGRESS_DIALOG:
	    diag = new ProgressDialog(this);
	    diag.setMessage("Loading...");
	    break;
	}

	return diag;
    }

    public void	showLoading() {
	findViewById(R.id.top_loading).setVisibility(View.VISIBLE);
    }
    public void	hideLoading() {
	findViewById(R.id.top_loading).setVisibility(View.INVISIBLE);
    }
}
