/*
 * Runs an abstract camera screen that collects a series of shots and hands them off for
 * processing. A shot is a preview frame on a countdown timer, a preview frame per tap in manual
 * mode, or a full picture taken after autofocus in single-photo mode. Frames go into the
 * application object; when noOfCaptureNeeded reaches zero, finishTakePhotos runs a
 * ProcessImageTask and opens the activity returned by the subclass's resultImageViewIntent.
 * currStatus picks the capture path, mFocusState blocks new shots while focusing, and
 * mCameraStatus blocks a second full picture until the first is saved. onResume opens the camera
 * and onPause releases it, and locked layouts are sold through BillingService and a purchase
 * observer.
 */
package pelmero.actionsnap.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.mobclick.android.MobclickAgent;
import com.evrevia.actioncam.base.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pelmero.actionsnap.base.helpers.ActionsnapHelper;
import pelmero.actionsnap.base.helpers.CameraManager;
import pelmero.actionsnap.base.helpers.EffectManager;
import pelmero.actionsnap.base.helpers.LayoutManager;
import pelmero.actionsnap.base.helpers.ProcessImageTask;
import pelmero.actionsnap.base.helpers.SaveImageTask;
import pelmero.actionsnap.base.helpers.ViewHelper;
import pelmero.actionsnap.base.iab.BillingService;
import pelmero.actionsnap.base.iab.Consts;
import pelmero.actionsnap.base.iab.PurchaseObserver;
import pelmero.actionsnap.base.iab.ResponseHandler;
import pelmero.actionsnap.base.model.PhotoLayout;
import pelmero.actionsnap.base.model.PreferencesWrapper;
import pelmero.actionsnap.base.model.ResultImageConfig;

/**
 * Activity for Photo Camera
 * 
 */
public abstract class CameraViewBase  extends TrackedActivity implements View.OnClickListener, View.OnLongClickListener {

	private static final String TAG = "Actionsnap";
	private static final String EVENT_MODE_WHEN_SAVE = "mode_when_save";

	public static final int DEVICE_PORTRAIT = 0;
	public static final int DEVICE_LANDSCAPE = 1;

	/**
	 * Read once when the class loads; the zoom code compares it against FROYO before calling zoom
	 * APIs.
	 */
	private static final int SDK = Build.VERSION.SDK_INT;

	/**
	 * Set by subclasses through setFrontCameraSupport, and read by checkFrontCameraSupport from
	 * loadViews during onCreate, so it must be set before onCreate reaches loadViews.
	 */
	protected boolean FRONT_CAMERA_SUPPORT = false;
	/**
	 * Set through setFlashSupport; read on each connectCamera via checkFlashSupport, and by
	 * initFlashMode, setCameraFlashMode and changeFlashMode. While false, every flash call is a
	 * no-op.
	 */
	protected boolean FLASH_SUPPORT = false;
	/**
	 * Read by initSettings, which runs from onCreate and again from each showSettings, to show or
	 * hide the pro-version button.
	 */
	protected boolean SHOW_PRO_ADS = true;

	private GestureCamApplication context;
	private Camera mCamera;
	private int mCameraId;
	private String mFlashMode;
	private PreviewContainer mPreviewContainer;
	private CountDownTimer timer;
	private PreferencesWrapper preference;
	private CameraManager mCameraManager;
	private AudioManager audioManager;
	private ToneGenerator mFocusToneGenerator;
	private MediaPlayer shootMP;
	/**
	 * Last mute state sent to the system stream, so setSystemStreamMute can skip requests that
	 * change nothing.
	 */
	private boolean mSystemStreamMuted;
	private Handler handler;
	private ImageButton timerImage;
	private View menuBar;

	/**
	 * Shots still to take in the current series. initTimerMode and initManualMode set it from the
	 * picture-count preference, each capture callback lowers it by one, and finishTakePhotos runs
	 * when it reaches zero.
	 */
	private int noOfCaptureNeeded;
	/**
	 * DEVICE_PORTRAIT or DEVICE_LANDSCAPE, fixed in onCreate from the display rotation;
	 * onOrientationChanged uses it to read sensor angles.
	 */
	private int displayOrientation;
	/**
	 * Current holding of the device as DEVICE_PORTRAIT or DEVICE_LANDSCAPE, kept up to date by the
	 * orientation listener and stored with each captured image.
	 */
	private int currOrientation;
	/**
	 * One of the STATUS_ values below; takePhoto and onTakePhotoClicked branch on it, and
	 * resetState puts it back to STATUS_PENDING.
	 */
	private int currStatus;
	private MyOrientationEventListener mOrientationListener;

	private BillingService billingService;

	private ActioncamPurchaseObserver actioncamPurchaseObserver;

	/**
	 * Zoom step applied to the camera; it is reset to 0 each time a camera is connected.
	 */
	private int mZoom;

	private BroadcastReceiver cameraKeyReceiver;

	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int CAMERA_ERROR_DIALOG = 0;
	private static final int CHANGESET_DIALOG = 1;
	private static final int CARD_ERROR_DIALOG = 2;
	private static final int LOADING_DIALOG = 3;
	private static final int SAVING_DIALOG = 4;
	private static final int DIALOG_CANNOT_CONNECT = 11;
	private static final int DIALOG_BILLING_NOT_SUPPORTED = 12;
	private static final int DIALOG_MARKET_VERSION_TOO_LOW = 13;
	private static final int DIALOG_MARKET_NOT_INSTALLED = 14;

	// focus state
	private static final int FOCUSING = 1;
	/**
	 * Focus states; FOCUSING_SNAP_ON_FINISH makes the autofocus callback take a picture once
	 * focusing ends.
	 */
	private static final int FOCUSING_SNAP_ON_FINISH = 2;
	private static final int FOCUS_NOT_STARTED = 0;
	private static final int FOCUS_SUCCESS = 3;
	private static final int FOCUS_FAIL = 4;

	private static final int STATUS_PENDING = 0;
	// status when take photo
	private static final int STATUS_TIMER = 1;
	private static final int STATUS_CUSTOM = 2;
	private static final int STATUS_TIMER_HD = 3; // not used at present
	private static final int STATUS_CUSTOM_HD = 4; // taking HD photo
	private static final int STATUS_PROCESSING = 5; // processing images

	/**
	 * Guards the full-picture path: set before takePicture and cleared once the picture is saved
	 * and the preview restarted.
	 */
	private static final int STATUS_CAMERA_FREE = 0;
	private static final int STATUS_CAMERA_LOCK = 1;

	// focus state of camera
	private static final int FOCUS_BEEP_VOLUME = 100;
	/**
	 * Only FOCUSING and FOCUSING_SNAP_ON_FINISH count as busy in isCameraIdle; the success and
	 * fail states let new shots through.
	 */
	private int mFocusState = FOCUS_NOT_STARTED;
	private int mCameraStatus = STATUS_CAMERA_FREE;// status is different from mFocusStatus, indicate if camera is free to take picture
	private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = (GestureCamApplication) this.getApplicationContext();
		preference = new PreferencesWrapper(getApplicationContext());
		try{
			// When the storage directory is not writable, or checking it throws SecurityException,
			// the card error dialog is shown; its button finishes the activity.
			File f = new File(context.getDir().getPath());
			if(!f.canWrite()){
				showDialog(CARD_ERROR_DIALOG);
			}
		}catch(SecurityException e){
			e.printStackTrace();
			showDialog(CARD_ERROR_DIALOG);
		}
		// Each new instance starts on the back camera with flash off; switchCamera changes
		// mCameraId later.
		mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		mFlashMode = Camera.Parameters.FLASH_MODE_OFF;

		mCameraManager = new CameraManager();
		noOfCaptureNeeded = 0;
		initShootSound();

		// init device current orientation
		displayOrientation = this.getWindowManager().getDefaultDisplay().getOrientation() == 0 ? DEVICE_PORTRAIT : DEVICE_LANDSCAPE;
		currOrientation = displayOrientation;
		currStatus = STATUS_PENDING;

		// Window features must be requested before setContentView adds content, or the platform
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);		

		// loadViews looks up mPreviewContainer and timerImage, which bindEvents uses later, so it
		// has to run first.
		loadViews();
		initSettingsEvent();
		initModeSetting();

		handler = new Handler();
		actioncamPurchaseObserver = new ActioncamPurchaseObserver(handler);
		billingService = new BillingService();
		billingService.setContext(this);
		// The observer is registered before restoreTransactions so the restore responses have a
		// receiver.
		ResponseHandler.register(actioncamPurchaseObserver);
		if (billingService.checkBillingSupported()) {
			Log.d(TAG, "Restore Transactions");
			billingService.restoreTransactions();
		}

		// bindEvents creates mOrientationListener; onResume calls resetState, which enables it, so
		// it must exist before the first resume.
		bindEvents();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Billing is unbound and both sound players are released here; each player is null-checked
		// because its creation may have failed.
		billingService.unbind();
		if (shootMP != null)
			shootMP.release();
		if (mFocusToneGenerator != null)
			mFocusToneGenerator.release();
	}

	private void checkFirstLaunch() {
		// Runs on every onStart but reports the install event to both analytics libraries only
		// once, because the flag is cleared right after.
		boolean isFirstLaunch = preference.isFirstLaunch();
		if (isFirstLaunch) {
			EasyTracker.getTracker().trackEvent("App", "Install", null, 0);

			FlurryAgent.logEvent("App_Install");

			preference.setFirstLaunch(false);
		}
	}

	public void updateLayoutLockIcons() {
		// Walks the two-level grid that initModeSetting builds, rows of up to three items. It
		// reads each item's PhotoLayout tag and shows the lock only when the layout is neither
		// free nor bought. It is called after a purchase so newly bought layouts unlock without a
		// restart.
		LinearLayout container = (LinearLayout)findViewById(R.id.mode_setting_container);
		for (int i=0; i<container.getChildCount(); ++i) {
			ViewGroup vg = (ViewGroup)container.getChildAt(i);
			for (int j=0; j<vg.getChildCount(); ++j) {
				View view = vg.getChildAt(j);
				View lock = view.findViewById(R.id.lock);
				if (lock != null) {
					PhotoLayout layout = (PhotoLayout)view.getTag();
					if (layout.isFree() || LayoutManager.isBought(this, layout)) {
						lock.setVisibility(View.INVISIBLE);
					} else {
						lock.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	public void loadViews() {
		Log.d(TAG, "loadViews");
		mPreviewContainer = (PreviewContainer)findViewById(R.id.preview);
		setPreviewOverlay();
		checkFrontCameraSupport();

		String helpText = getResources().getString(R.string.help_text);		
		// The help string is wrapped in the html_fs format string and then URL-encoded for
		// WebView.loadData. URLEncoder writes spaces as '+', so those are turned back into spaces.
		// If encoding fails, the unencoded text is loaded instead.
		helpText = String.format(getResources().getString(R.string.html_fs), helpText);	
		try {
			helpText = URLEncoder.encode(helpText, "utf-8").replaceAll("\\+", " ");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		WebView helpView = ((WebView)findViewById(R.id.helpWebview));
		helpView.loadData(helpText, "text/html", "utf-8");
		// ARGB colour with partial alpha.
		helpView.setBackgroundColor(0xAA222222);

		timerImage = ((ImageButton)findViewById(R.id.timerButton));
		menuBar = findViewById(R.id.menuBar);
	}

	public void bindEvents() {
		// A long press on the preview takes a photo, and a short tap only starts autofocus through
		// PreviewOnClickListener.
		mPreviewContainer.getPreview().setOnLongClickListener(this);
		mPreviewContainer.getPreview().setOnClickListener(new PreviewOnClickListener());

		// The sound, switch-camera, launch_evrevia, pro and mode-overlay views are wired
		// elsewhere: in initSettingsEvent, checkFrontCameraSupport and initModeSetting.
		findViewById(R.id.setting).setOnClickListener(this);
		findViewById(R.id.takePhotoButton).setOnClickListener(this);
		findViewById(R.id.modeButton).setOnClickListener(this);
		findViewById(R.id.effectButton).setOnClickListener(this);
		findViewById(R.id.imageRatioText).setOnClickListener(this);
		findViewById(R.id.customModeTakePhotoButton).setOnClickListener(this);
		findViewById(R.id.customModeCancelButton).setOnClickListener(this);
		findViewById(R.id.cancelButton).setOnClickListener(this);
		findViewById(R.id.advancedSettingsButton).setOnClickListener(this);
		findViewById(R.id.emptyLayer).setOnClickListener(this);
		findViewById(R.id.flashButton).setOnClickListener(this);
		findViewById(R.id.helpButton).setOnClickListener(this);
		findViewById(R.id.helpCloseButton).setOnClickListener(this);
		findViewById(R.id.aboutButton).setOnClickListener(this);
		findViewById(R.id.evreviaButton).setOnClickListener(this);
		findViewById(R.id.camRollButton).setOnClickListener(this);
		findViewById(R.id.menuButton).setOnClickListener(this);
		timerImage.setOnClickListener(this);

		mOrientationListener = new MyOrientationEventListener(this);
	}

	@Override 
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		// Runs on each start; checkFirstLaunch itself makes sure the install event is logged only
		// once.
		checkFirstLaunch();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Log.d(TAG, "onResume");

		// State is reset before the camera is opened, so each resume starts in STATUS_PENDING with
		// the basic buttons shown.
		resetState();
		// A new receiver is registered on each resume and unregistered in onPause, so the two
		// calls stay paired.
		cameraKeyReceiver = new CameraKeyReceiver();
		registerReceiver(cameraKeyReceiver, new IntentFilter("android.intent.action.CAMERA_BUTTON"));
		
		try {
			connectCamera();
			initFlashMode();
		} catch (RuntimeException e) {
			showDialog(CAMERA_ERROR_DIALOG);
		}
	}

	private void connectCamera() {
		// A camera left open is stopped and released first, so switchCamera can reopen a different
		// id.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
		}
		// The preview is detached before the new camera opens and is attached again with the
		// orientation CameraManager worked out for that camera.
		mPreviewContainer.setCamera(null);
		mCamera = mCameraManager.open(mCameraId);
		mPreviewContainer.setCamera(mCamera, mCameraManager.getDisplayOrientation());
		// Flash and zoom limits depend on the camera just opened, so both are re-read after every
		// connect.
		checkFlashSupport();
		initZoomSeekbar();
	}

	private void switchCamera() {
		int cameraCount = CameraManager.getNumberOfCameras();
		if (cameraCount > 1) {
			// Cycles through camera ids: with two cameras, 0 goes to 1 and 1 back to 0. With one
			// camera nothing happens.
			mCameraId = (mCameraId + 1) % cameraCount;
			connectCamera();
		}
	}

	/**
	 * Shared by onResume, cancelTakePhoto and failed processing. It resets the application state,
	 * shows only the basic buttons, and mutes the system stream when shutter sound is off. It also
	 * empties the cache directory, returns to STATUS_PENDING and enables the orientation listener.
	 */
	private void resetState() {
		Log.d(TAG,String.format("onresume allocated memory %d", Debug.getNativeHeapAllocatedSize()));
		context.reset();
		initCameraLayout();
		setSystemStreamMute(!preference.getShutterPreference());    // camera shutter feedback from system sound
		ActionsnapHelper.emptyCacheDir(this);

		currStatus = STATUS_PENDING;
		mOrientationListener.enable();
		Log.d(TAG,"done resetState");
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		MobclickAgent.onPause(this);

		// Cancelling the countdown stops onFinish from calling takePhoto on a camera released a
		// few lines below.
		if (timer != null) {
			timer.cancel();
		}
		if(mCamera != null) {
			// Detach the preview and clear callbacks before release; nulling mCamera stops
			// connectCamera from releasing it a second time.
			mPreviewContainer.setCamera(null);
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
		unregisterReceiver(cameraKeyReceiver);
		mOrientationListener.disable();
		// The system stream is left unmuted while the activity is paused; resetState mutes it
		// again on resume if needed.
		setSystemStreamMute(false);
	}

	private void initCameraLayout() {
		// Rebuilds the idle screen from preferences: mode icon, ratio label and the basic button
		// set.
		setModeButtonImage(preference.getImageMode());
		setImageRatioButton(preference.getSquarePreference());
		setButtonsVisibility(true, false, false);
	}

	/**
	 * Builds the processing config from preferences, with a 1200 x 1200 ratio when square is on.
	 * Orientation is taken from the first captured image, and the background task runs. While it
	 * runs, currStatus is STATUS_PROCESSING, so cancelTakePhoto does nothing.
	 */
	private void finishTakePhotos() {
		boolean square = preference.getSquarePreference();
		ResultImageConfig config = new ResultImageConfig();
		config.effectMode = preference.getEffectMode();
		config.imageMode = preference.getImageMode();
		if (square) {
			config.ratio1 = 1200;
			config.ratio2 = config.ratio1;
		}
		
		if (this.context.getImages().size() > 0) {
			config.orientation = this.context.getImages().get(0).getOrientation();
		}
		MobclickAgent.onEvent(this, EVENT_MODE_WHEN_SAVE, preference.getEngVerbalImageMode(config.imageMode));

		new ProcessImageTask(this.context, config) {
			@Override
			public void onPreExecute() {
				currStatus = STATUS_PROCESSING;
				showDialog(LOADING_DIALOG);
			}

			@Override
			public void onPostExecute(String[] results) {
				// A null result means processing failed: state is reset and an error toast is
				// shown. On success currStatus stays STATUS_PROCESSING until the next onResume
				// resets it.
				if (results == null) {
					resetState();
					Toast.makeText(CameraViewBase.this, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
				} else {
					// The result array holds the original image, the effect image and the title in
					// that order, plus an optional fourth thumbnail entry.
					String oriImage = results[0];
					String effectImage = results[1];
					String title = results[2];
					Log.d(TAG, String.format("finishTakePhotos onPostExecute allocated memory %d", Debug.getNativeHeapAllocatedSize()));
					Intent i = resultImageViewIntent();
					i.putExtra("oriUri", oriImage);
					i.putExtra("resultUri", effectImage);
					i.putExtra("title", title);
					i.putExtra("orientation", config.orientation);
					if (results.length > 3) {
						i.putExtra("thumbUri", results[3]);
					}
					startActivity(i);
				}
				// dismissDialog throws IllegalArgumentException when no dialog with that id was
				// shown through this activity; the exception is ignored.
				try {
					dismissDialog(LOADING_DIALOG);
				} catch (IllegalArgumentException e) {
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		// Dispatches every click registered with this listener by view id; ids that match no
		// branch are ignored.
		Log.d(TAG,String.format("onClick allocated memory %d", Debug.getNativeHeapAllocatedSize()));
		if(v.getId() == R.id.takePhotoButton) {
			onTakePhotoClicked();
		} else if(v.getId() == R.id.imageRatioText) {
			changeImageRatio();
		} else if (v.getId() == R.id.flashButton) {
			changeFlashMode();
		} else if (v.getId() == R.id.setting) {
			hideSettings();
		} else if (v.getId() == R.id.soundButton) {
			changeSound((ImageButton)v);
		} else if (v.getId() == R.id.customModeTakePhotoButton) {
			onTakePhotoClicked();
		} else if (v.getId() == R.id.customModeCancelButton) {
			cancelTakePhoto();
		} else if (v.getId() == R.id.cancelButton) {
			cancelTakePhoto();
		} else if (v.getId() == R.id.switchCameraButton) {
			switchCamera();
		} else if (v.getId() == R.id.advancedSettingsButton) {
			showSettings();
		} else if (v.getId() == R.id.launch_evrevia) {
			launchEvrevia();
		} else if (v.getId() == R.id.actionsnap_pro) {
			goActionsnapProMarket();
		} else if (v.getId() == R.id.helpButton) {
			showHelp();
		} else if (v.getId() == R.id.helpCloseButton) {
			hideHelp();
		} else if (v.getId() == R.id.modeButton) {
			// The menu bar is closed before the layout picker opens, so the two panels never show
			// together.
			hideMenubar();
			showImageModeSetting();
		} else if (v.getId() == R.id.mode_setting_overlay) {
			hideImageModeSetting();
		} else if (v.getId() == R.id.aboutButton) {
			showAbout();
		} else if (v.getId() == R.id.timerButton) {
			updateTimer();
		} else if (v.getId() == R.id.evreviaButton) {
			launchEvrevia();
		} else if (v.getId() == R.id.camRollButton) {
			launchGallery();
		} else if (v.getId() == R.id.menuButton) {
			// The menu button's selected state doubles as the open/closed flag for the menu bar;
			// opening or closing it also closes the layout picker.
			v.setSelected(!v.isSelected());
			animateMenuBar(v.isSelected());
			hideImageModeSetting();
		}
	}

	private void animateMenuBar(boolean show) {
		if(show){
			menuBar.setVisibility(View.VISIBLE);
		}
		else{
			menuBar.setVisibility(View.GONE);		
		}
	}

	private void launchGallery() {
		// Opens a viewer for the content URI of internal media images; when no activity handles
		// it, a toast is shown instead.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
		try { 
			startActivity(intent);
		} catch(ActivityNotFoundException e) { 
			e.printStackTrace();
			Toast.makeText(this, R.string.error_open_gallery, Toast.LENGTH_SHORT).show();
		}            
	}

	/**
	 * Shows or hides the purchase box and returns whether it was visible before the call.
	 * onKeyDown calls it with show false to close an open box and consume the back key. The pack
	 * id is captured for the button, which starts the purchase and hides the box.
	 */
	protected boolean showBuyDialog(boolean show, final String pack) {
		boolean result = false;
		final View view = findViewById(R.id.iab_box);
		int oldVisibility = view.getVisibility();
		ImageButton button = (ImageButton)view.findViewById(R.id.pack_img);
		if (show) {
			view.setVisibility(View.VISIBLE);
			button.setImageResource(R.drawable.action_frames);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					initiatePurchase(pack);
					view.setVisibility(View.INVISIBLE);
				}
			});
		}
		else {
			view.setVisibility(View.INVISIBLE);
		}
		result = (oldVisibility == View.VISIBLE);
		return result;
	}

	/**
	 * Logs the attempt, then looks up the package com.android.vending. A versionCode below the
	 * fixed minimum gets the version-too-low dialog. A false result from requestPurchase gets the
	 * not-supported dialog, and a missing package gets the not-installed dialog.
	 */
	public void initiatePurchase(String itemId) {
		Map<String, String> buyParams = new HashMap<String,String>();
		buyParams.put("Item ID", itemId);
		FlurryAgent.logEvent("Layout_BeforeBuy", buyParams);

		PackageInfo marketInfo;
		try {
			marketInfo = getPackageManager().getPackageInfo("com.android.vending", 0);
			Log.d(TAG, Integer.toString(marketInfo.versionCode));
			if (marketInfo.versionCode < 4002304) {
				showDialog(DIALOG_MARKET_VERSION_TOO_LOW);
			} else {
				Log.d(TAG, "Buying: "+itemId);
				boolean bought = billingService.requestPurchase(itemId, null);
				if (!bought) {
					showDialog(DIALOG_BILLING_NOT_SUPPORTED);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			showDialog(DIALOG_MARKET_NOT_INSTALLED);
			e.printStackTrace();
		}
	}

	private void updateTimer() {

		// The preference moves to the next interval and returns its option index, which picks the
		// timer icon.
		int newIntervalId = preference.increaseTimerInterval();
		updateTimerImage(newIntervalId);
	}

	private void showAbout() {
		// A running capture is cancelled and the settings panel closed before the preferences
		// activity opens.
		cancelTakePhoto();
		if (isShowingSettings()) {
			hideSettings();
		}
		Intent intent = new Intent(this, Preferences.class);
		startActivity(intent);
	}

	@Override
	public boolean onLongClick(View v) {
		onTakePhotoClicked();
		// Returning true consumes the long press, so the preview's short-click autofocus does not
		// also fire.
		return true;
	}

	public void onTakePhotoClicked() {
		// Taps are ignored while a focus is running. A tap in STATUS_TIMER, STATUS_CUSTOM_HD or
		// STATUS_PROCESSING falls through every branch with no capture.
		if(isCameraIdle()){
			if(currStatus == STATUS_PENDING) {

				EasyTracker.getTracker().setCustomVar(1, "Mode", preference.getVerbalImageMode());
				EasyTracker.getTracker().setCustomVar(2, "Time Interval", ""+preference.getTimeInterval());
				EasyTracker.getTracker().setCustomVar(3, "Sound Enable", String.valueOf(preference.getShutterPreference()));
				EasyTracker.getTracker().trackEvent("Photos", "Take", "", 0);

				Map<String, String> photoParams = new HashMap<String,String>();
				photoParams.put("Mode", preference.getVerbalImageMode());
				photoParams.put("Time Interval", ""+preference.getTimeInterval());
				photoParams.put("Sound Enable", String.valueOf(preference.getShutterPreference()));
				FlurryAgent.logEvent("Photos_Take", photoParams);

				// Single-photo mode focuses first; the autofocus callback then calls takePhoto in
				// STATUS_CUSTOM_HD. Only this path takes a full picture instead of a preview
				// frame.
				if(isRealTakePhoto()){
					currStatus = STATUS_CUSTOM_HD;
					initManualMode();
					autoFocus(true);
				} else {
					// An interval of -1 means manual mode: this tap grabs the first frame and each
					// later tap in STATUS_CUSTOM grabs one more. Any other interval starts timer
					// mode, where this tap grabs the first frame and the countdown grabs the rest.
					if(preference.getTimeInterval()==-1){
						currStatus = STATUS_CUSTOM;
						initManualMode();
						takePhoto();
					} else {
						currStatus = STATUS_TIMER;
						initTimerMode();
						takePhoto();
					}
				}
			} else if(currStatus == STATUS_TIMER){
				// this case is handled by countdown timer.
				Log.d(TAG, "currStatus == STATUS_TIMER, takePhoto");
			} else if(currStatus == STATUS_CUSTOM){
				Log.d(TAG, "currStatus == STATUS_CUSTOM, takePhoto");
				takePhoto();
			}
		}
	}

	private void takePhoto() {
		// set one shot preview Callback. It is used to take picture in short time. 
		// If using picture callback, then it need to do auto focus when taking picture, so it will cost longer time to take picture.
		if(currStatus != STATUS_PENDING){
			if(currStatus == STATUS_TIMER){
				Log.d(TAG, "currStatus == STATUS_TIMER, takePhoto");
				// Each one-shot callback fires for one preview frame only, so every shot must
				// re-arm it, through the countdown or the next tap.
				mCamera.setOneShotPreviewCallback(timerModePreviewCallback);
			} else if(currStatus == STATUS_CUSTOM){
				Log.d(TAG, "currStatus == STATUS_CUSTOM, takePhoto");
				mCamera.setOneShotPreviewCallback(manualModePreviewCallback);
			} else if(currStatus == STATUS_CUSTOM_HD){
				// The lock blocks a second takePicture until the save callback frees the camera.
				if (mCameraStatus != STATUS_CAMERA_LOCK) {
					mCameraStatus = STATUS_CAMERA_LOCK;
					// Target is 512*1536 = 786432 pixels; choosePictureSize picks the supported
					// size nearest in area, so a device offering 1024x768 gets exactly that.
					choosePictureSize(512*1536);
					setCameraFlashMode();
					// Only the JPEG callback is given, so onPictureTaken receives compressed image
					// bytes.
					mCamera.takePicture(null, null, null, hdManualModePictureCallback);
				}
			} else if(currStatus == STATUS_TIMER_HD){

			} else {

			}
		}
	}


	public void cancelTakePhoto() {
		// ignore when processing image
		if(currStatus != STATUS_PROCESSING){
			Log.d(TAG, String.format("focus state : %d", mFocusState));
			// Clearing the one-shot callback stops a frame already requested from being stored
			// after the cancel.
			if (mCamera != null) {
				mCamera.setOneShotPreviewCallback(null);
			}
			if (timer != null) {
				timer.cancel();
			}
			resetState();
		}
	}

	Camera.PictureCallback hdManualModePictureCallback =  new Camera.PictureCallback(){
		// JPEG bytes are written by SaveImageTask under the saving dialog. The saved path is then
		// added as an external image with its orientation, and the remaining/total label is
		// updated.
		public void onPictureTaken(byte[] data, Camera camera) {
			new SaveImageTask(context){
				@Override
				public void onPreExecute() {
					showDialog(SAVING_DIALOG);
				}
				@Override
				public void onPostExecute(String result) {
					// 1024x1024
					CameraViewBase.this.context.addExternalImage(result, 1024, 1024, getImageOrientation());
					try {
						dismissDialog(SAVING_DIALOG);
					} catch(IllegalArgumentException e) {
					}
					noOfCaptureNeeded--;
					TextView tv = (TextView)findViewById(R.id.customModeCountDownText);
					tv.setText(String.format("%d/%d", noOfCaptureNeeded, preference.getPictureNum()));
					if(noOfCaptureNeeded == 0){
						finishTakePhotos();
					}
					// takePicture stops the preview, so it is restarted before the camera is
					// marked free for the next picture.
					camera.startPreview();
					mCameraStatus = STATUS_CAMERA_FREE;
				}				
			}.execute(new byte[][]{data});
		}
	};

	Camera.PreviewCallback timerModePreviewCallback = new Camera.PreviewCallback(){
		// Plays the shutter sound, stores the frame at the current preview size and lowers the
		// count. When shots remain, a countdown is started whose onFinish calls takePhoto, which
		// arms this callback again; the chain ends when the count reaches zero.
		public void onPreviewFrame(byte[] data, Camera camera) {
			shutterFeedback();
			Camera.Size previewSize = camera.getParameters().getPreviewSize();
			GestureCamApplication context = (GestureCamApplication)getApplicationContext();
			Log.d(TAG, "Preview size: "+previewSize.width+", "+previewSize.height);
			context.addImage(data, previewSize.width, previewSize.height, getImageOrientation());
			noOfCaptureNeeded--;
			if(noOfCaptureNeeded == 0){
				finishTakePhotos();
			} else {
				int delay = preference.getTimeInterval();
				// The countdown runs 40 ms longer than the interval and ticks every 100 ms.
				timer =  new CountDownTimer(delay+40, 100){
					public void onTick(long millisUntilFinished) {
						TextView tv = (TextView) findViewById(R.id.countDownText);					
						// Shows seconds left with one decimal, so 1500 ms reads 1.5.
						tv.setText(String.format("%.1f", (float)millisUntilFinished / 1000));
						ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
						Log.d(TAG, "MSF: "+millisUntilFinished);						
						// Progress in percent. With delay 2000 and 1500 ms left,
						// (2000-1500)*100/2000 = 25; the first tick can report up to 2040 ms,
						// which gives a small negative value that is clamped to 0.
						int progress = (int) ((delay - millisUntilFinished) * 100 / delay);
						progress = progress < 0 ? 0 : progress;
						pb.setProgress(progress);
					}
					public void onFinish() {
						TextView tv = (TextView) findViewById(R.id.countDownText);					
						tv.setText("0.0");
						ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);											
						pb.setProgress(100);

						// Requests the next frame; the one-shot callback above then captures it.
						takePhoto();
					}
				}.start();
			}
		}
	};

	Camera.PreviewCallback manualModePreviewCallback = new Camera.PreviewCallback(){
		// Fires once per tap: it stores the frame, updates the remaining/total label and finishes
		// the series at zero.
		public void onPreviewFrame(byte[] data, Camera camera) {
			shutterFeedback();

			Camera.Size previewSize = camera.getParameters().getPreviewSize();
			GestureCamApplication context = (GestureCamApplication)getApplicationContext();
			context.addImage(data, previewSize.width, previewSize.height, getImageOrientation());
			noOfCaptureNeeded--;
			TextView tv = (TextView) findViewById(R.id.customModeCountDownText);					
			tv.setText(String.format("%d/%d", noOfCaptureNeeded, preference.getPictureNum()));
			if (noOfCaptureNeeded == 0) {
				finishTakePhotos();
			}
		}
	};

	public void initTimerMode() {
		// Both modes start the counter from the picture-count preference and differ only in which
		// button set they show.
		noOfCaptureNeeded = preference.getPictureNum();
		setButtonsVisibility(false, true, false);
	}

	public void initManualMode() {
		noOfCaptureNeeded = preference.getPictureNum();
		setButtonsVisibility(false, false, true);
	}

	/**
	 * The settings panel counts as open only while VISIBLE; hideSettings uses GONE.
	 */
	private boolean isShowingSettings() {
		return (findViewById(R.id.setting).getVisibility() == View.VISIBLE);
	}

	private void showSettings() {
		initSettings();
		findViewById(R.id.setting).setVisibility(View.VISIBLE);
	}

	private void hideSettings() {
		findViewById(R.id.setting).setVisibility(View.GONE);
	}

	private void initSettingsEvent() {
		findViewById(R.id.setting).setOnClickListener(this);
		ImageButton sound =(ImageButton)findViewById(R.id.soundButton);
		ImageButton evrevia = (ImageButton)findViewById(R.id.launch_evrevia);
		ImageButton pro = (ImageButton)findViewById(R.id.actionsnap_pro);
		SeekBar sb = (SeekBar)findViewById(R.id.timeIntervalSeekBar);
		final TextView view = (TextView)findViewById(R.id.timeInterval);
		sound.setOnClickListener(this);
		evrevia.setOnClickListener(this);
		pro.setOnClickListener(this);
		// The bar runs from 0 to options-1, so its position is used directly as the interval
		// option index.
		sb.setMax(preference.getTimeIntervalOptions().length-1);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			public void onStartTrackingTouch(SeekBar arg0) {
			}

			// Stores the option, refreshes the label and updates the timer icon. Because the
			// listener is set before initSettings, the setProgress call there also passes through
			// here when it moves the bar.
			public void onProgressChanged(SeekBar sb, int pos, boolean fromTouch) {
				preference.setTimeInterval(pos);
				view.setText(preference.getTimeIntervalName());
				updateTimerImage(pos);
			}
		});

		initSettings();
	}

	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int deg) {
			// ORIENTATION_UNKNOWN arrives when the device lies flat; it is skipped so the last
			// known orientation stays.
			if (deg == ORIENTATION_UNKNOWN)
				return;

			int newOrientation = roundOrientation(deg);
			CameraViewBase.this.onOrientationChanged(newOrientation);
		}

		private int roundOrientation(int deg) {
			// Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, and 350 gives 395/90*90
			// = 360, which wraps to 0.
			return (((deg + 45) / 90 * 90) % 360);
		}
	}

	private void updateTimerImage(int option) {
		if (timerImage != null) {
			// Options 0 to 3 each have an icon; any other value leaves the current icon unchanged.
			switch (option) {
			case 0:
				timerImage.setImageResource(R.drawable.timer_02_normal);
				break;

			case 1:
				timerImage.setImageResource(R.drawable.timer_06_normal);
				break;

			case 2: 
				timerImage.setImageResource(R.drawable.timer_10_normal);
				break;

			case 3:
				timerImage.setImageResource(R.drawable.timer_manuel_normal);
				break;
			}
		}
	}

	protected void initSettings() {
		ImageButton pro = (ImageButton)findViewById(R.id.actionsnap_pro);
		ImageButton sound = (ImageButton)findViewById(R.id.soundButton);
		SeekBar sb = (SeekBar)findViewById(R.id.timeIntervalSeekBar);
		final TextView view = (TextView)findViewById(R.id.timeInterval);
		// Copies the stored preferences into the settings controls each time the panel is about to
		// show.
		sb.setProgress(preference.getTimeIntervalPos());

		TextView timeText = ((TextView)findViewById(R.id.timeInterval));
		timeText.setText(preference.getTimeIntervalName());

		int timerInterval = preference.getTimeIntervalPos();
		updateTimerImage(timerInterval);		
		setSoundButtonImage(sound, preference.getShutterPreference());

		if (SHOW_PRO_ADS) {
			pro.setVisibility(View.VISIBLE);
		} else {
			pro.setVisibility(View.GONE);
		}
	}

	private boolean isShowingImageModeSetting() {
		return (findViewById(R.id.mode_setting_overlay).getVisibility() == View.VISIBLE);
	}

	private void showImageModeSetting() {
		findViewById(R.id.mode_setting_overlay).setVisibility(View.VISIBLE);
	}

	private void hideImageModeSetting() {
		findViewById(R.id.mode_setting_overlay).setVisibility(View.GONE);
	}

	private void hideMenubar() {
		findViewById(R.id.menuButton).setSelected(false);
		findViewById(R.id.menuBar).setVisibility(View.GONE);
	}

	private void initModeSetting() {
		findViewById(R.id.mode_setting_overlay).setOnClickListener(this);
		PreferencesWrapper pref = new PreferencesWrapper(getApplicationContext());
		int modeCount = pref.getImageModesCount();
		Log.d(TAG, String.format("image mode count %d", modeCount));
		final int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
		LinearLayout container = (LinearLayout)findViewById(R.id.mode_setting_container);
		final LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(wrapContent, wrapContent);
		LinearLayout rl = null;
		// Lays the layout items out three to a row. A new row starts when i%3 is 0 and is added
		// when i%3 is 2, and a partly filled last row is added after the loop. For example, seven
		// modes give rows of 3, 3 and 1.
		for (int i=0; i<modeCount; ++i) {
			if (i % 3 == 0) {
				rl = new LinearLayout(this);
				rl.setLayoutParams(rowLp);
			}
			final int mode = pref.getImageModeNum(i);
			View v = getLayoutInflater().inflate(R.layout.layout_item, container, false);
			ImageButton ib = (ImageButton)v.findViewById(R.id.thumb);
			TextView tv = (TextView)v.findViewById(R.id.layout_name);
			View lock = v.findViewById(R.id.lock);
			final PhotoLayout photoLayout = new PhotoLayout(mode, pref.getVerbalImageMode(mode), pref.getLayoutPack(mode), 1, 1);
			// The thumbnail is made non-clickable so taps reach the item view's own listener.
			ib.setClickable(false);
			ib.setImageDrawable(pref.getImageModeIconDrawable(mode));
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Free or bought layouts switch the mode and close the picker; locked ones
					// open the purchase box for the layout's pack.
					if ( photoLayout.isFree() || LayoutManager.isBought(CameraViewBase.this, photoLayout)) {
						changeImageMode(mode);
						hideImageModeSetting();
					} else {
						showBuyDialog(true, photoLayout.getPack());
					}
				}
			});
			// mark buyable layout
			v.setTag(photoLayout);
			if ( !photoLayout.isFree() && !LayoutManager.isBought(this, photoLayout) ) {
				lock.setVisibility(View.VISIBLE);
			}
			tv.setText(photoLayout.getName());
			rl.addView(v);
			if (i % 3 == 2) {
				if (rl != null) {
					container.addView(rl);
					rl = null;
				}
			}
		}
		if (rl != null) {
			container.addView(rl);
		}
	}

	private void changeImageMode(int mode) {
		PreferencesWrapper pref = new PreferencesWrapper(getApplicationContext());
		pref.setImageMode(mode);
		// Flash depends on the mode, because canFlash needs single-photo mode, so the flash button
		// is checked again before the icon and overlay are updated.
		checkFlashSupport();

		setModeButtonImage(mode);		
		setPreviewOverlay();
		Toast.makeText(this, pref.getVerbalImageMode(), Toast.LENGTH_SHORT).show();
	}

	private boolean isShowingHelp() {
		return (findViewById(R.id.helpOverlay).getVisibility() == View.VISIBLE);
	}

	private void showHelp() {
		findViewById(R.id.helpOverlay).setVisibility(View.VISIBLE);
	}

	private void hideHelp() {
		findViewById(R.id.helpOverlay).setVisibility(View.GONE);
	}

	@SuppressLint("NewApi")
	private void initZoomSeekbar() {
		// Needs API level 8 or higher and an open camera. The bar's maximum is the camera's zoom
		// maximum, user moves are applied without moving the bar again, and each connect resets
		// zoom to 0 and moves the bar to match.
		if (SDK >= Build.VERSION_CODES.FROYO && mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			int maxZoom = params.getMaxZoom();
			SeekBar zoom = (SeekBar)findViewById(R.id.zoomSeekBar);
			zoom.setMax(maxZoom);
			zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar arg0) {
				}

				public void onStartTrackingTouch(SeekBar arg0) {
				}

				public void onProgressChanged(SeekBar sb, int pos,
						boolean fromTouch) {
					mZoom = pos;
					syncZoom(false);
				}
			});
			mZoom = 0;
			syncZoom(true);
		}
	}

	@SuppressLint("NewApi")
	private void syncZoom(boolean syncSeekBar) {
		if (SDK >= Build.VERSION_CODES.FROYO) {
			SeekBar sb = (SeekBar)findViewById(R.id.zoomSeekBar);
			// The bar is moved only when the change did not come from it, so a user drag does not
			// set its own progress again.
			if (syncSeekBar) {
				sb.setProgress(mZoom);
			}
			if (mCamera != null) {
				try {
					Camera.Parameters params = mCamera.getParameters();
					// When the camera cannot zoom, the bar is hidden; a RuntimeException from
					// setParameters is ignored.
					if (params.isZoomSupported()) {
						params.setZoom(mZoom);
						mCamera.setParameters(params);
					} else {
						sb.setVisibility(View.GONE);
					}
				} catch (RuntimeException e) {
				}
			}
		}
	}

	private final class PreviewOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// A tap on the preview only focuses; the snap-on-finish form is used only for
			// single-photo shots.
			autoFocus(false);
		}
	}

	private boolean isCameraIdle() {
		return !(mFocusState == FOCUSING || mFocusState == FOCUSING_SNAP_ON_FINISH);
	}

	private void autoFocus(boolean snapOnFinish) {
		if (isCameraIdle()) {
			// While a focus is running, further calls are ignored because isCameraIdle is false.
			mFocusState = snapOnFinish ? FOCUSING_SNAP_ON_FINISH : FOCUSING;
			mCamera.autoFocus(mAutoFocusCallback);
		}
	}

	private void cancelAutoFocus() {
		// Only a plain focus is cancelled; a focus that is to end in a snap is left to finish.
		if (mFocusState == FOCUSING) {
			mCamera.cancelAutoFocus();
		}
	}

	private final class AutoFocusCallback implements Camera.AutoFocusCallback {
		public void onAutoFocus(boolean focused, Camera camera) {
			// A snap-on-finish focus takes the picture whether focusing succeeded or failed, and
			// only the recorded state differs. A plain focus just records the result, and
			// callbacks in any other state are ignored.
			if (mFocusState == FOCUSING_SNAP_ON_FINISH) {
				if (focused) {
					mFocusState = FOCUS_SUCCESS;
				} else {
					mFocusState = FOCUS_FAIL;
				}
				takePhoto();
			} else if (mFocusState == FOCUSING) {
				if (focused) {
					mFocusState = FOCUS_SUCCESS;
				} else {
					mFocusState = FOCUS_FAIL;
				}
			}
		}
	}

	private void setButtonsVisibility(boolean basic, boolean timer, boolean custom) {
		// The basic flag controls both the left container and the basic buttons; exactly one of
		// the three sets is shown by each caller.
		findViewById(R.id.leftButtonsContainer).setVisibility(ViewHelper.booleanToVisibility(basic));
		findViewById(R.id.basicButtons).setVisibility(ViewHelper.booleanToVisibility(basic));
		findViewById(R.id.customModeButtons).setVisibility(ViewHelper.booleanToVisibility(custom));
		findViewById(R.id.timerModeButtons).setVisibility(ViewHelper.booleanToVisibility(timer));
	}

	private boolean isRealTakePhoto() {
		Log.d(TAG, "isRealTakePhoto "+preference.getImageMode());
		// Single-photo mode is the only one that takes full pictures and the only one in which
		// canFlash can be true.
		return (preference.getImageMode() == preference.getSinglePhotoMode());
	}

	private void shutterFeedback() {
		Log.d(TAG, "shutter feedback");
		shootSound();
	}

	private void changeMode() {
		int curr = preference.getImageMode();
		// Cycles to the next mode in preference order and refreshes the icon and overlay.
		int next = preference.nextImageMode(curr);
		preference.setImageMode(next);

		setModeButtonImage(next);		
		setPreviewOverlay();
	}

	private void changeSound(ImageButton ib) {
		preference.toggleSoundMode();
		boolean soundOn = preference.getShutterPreference();
		setSoundButtonImage(ib, soundOn);
		// Shutter sound off also mutes the system stream, on top of shootSound skipping its own
		// click.
		setSystemStreamMute(!soundOn);    // camera shutter feedback from system sound
	}

	/**
	 * Asks only for a change: older systems add up mute requests, and onPause sends one unmute.
	 */
	private void setSystemStreamMute(boolean mute) {
		if (mute != mSystemStreamMuted) {
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, mute);
			mSystemStreamMuted = mute;
		}
	}

	private void changeImageRatio() {
		preference.toggleSquareMode();
		setImageRatioButton();
		setPreviewOverlay();
	}

	protected void setSoundButtonImage(ImageButton ib, boolean status) {
		int resId = status ? R.drawable.sound_toggle_on : R.drawable.sound_toggle_off;
		ib.setImageResource(resId);
	}

	protected void setModeButtonImage(int mode) {
		ImageButton ib = (ImageButton)findViewById(R.id.modeButton);
		// The mode number indexes the modeIcons array, and the typed array is recycled once the
		// drawable is read.
		TypedArray icons = getResources().obtainTypedArray(R.array.modeIcons);
		ib.setImageDrawable(icons.getDrawable(mode));
		icons.recycle();
	}

	private void setImageRatioButton() {
		setImageRatioButton(preference.getSquarePreference());
	}

	private void setImageRatioButton(boolean square) {
		if(square){
			setImageRatioButton(1,1);							
		}else{
			// The label reads "1:1" when square and "4:3" otherwise.
			setImageRatioButton(4,3);
		}
	}

	private void setImageRatioButton(int w, int h) {
		final String format = "%d:%d";
		String text = String.format(format, w, h);
		Button btn = (Button)findViewById(R.id.imageRatioText);
		btn.setText(text);
	}

	protected void setPreviewOverlay() {
		// Image mode 0 is drawn as a strip.
		setPreviewOverlay(preference.getSquarePreference(), (preference.getImageMode() == 0));
	}

	protected void setPreviewOverlay(boolean square, boolean strip) {
		int h = 3, w = 4;
		// Traced through all four cases: plain gives 4:3; square only is vertical, giving 4:4;
		// strip only is vertical and wide, giving 12:4; square and strip gives 12:3.
		boolean vertical = square ^ strip;
		if (vertical) {
			h = 4;
		}
		if (strip) {
			w = 12;
		}

		Log.d(TAG, String.format("overlay %d %d, %d %d", strip?1:0, currOrientation, w, h));
		mPreviewContainer.setOverlayRatio(w, h);
	}

	private void initFlashMode() {
		// With flash support, every resume starts with flash off and the button refreshed.
		if (FLASH_SUPPORT) {
			mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
			syncFlashButton();
		}
	}

	private boolean setCameraFlashMode() {
		return setCameraFlashMode(mFlashMode);
	}

	private boolean setCameraFlashMode(String flashMode) {
		// Returns false when flash is unsupported, no camera is open, or the camera rejects the
		// parameters with a RuntimeException; canFlash relies on this result.
		boolean success = false;
		if (FLASH_SUPPORT && mCamera != null) {
			try {
				Camera.Parameters params = mCamera.getParameters();
				params.setFlashMode(flashMode);
				mCamera.setParameters(params);
				success = true;
			} catch (RuntimeException e) {
			}
		}
		return success;
	}

	private void changeFlashMode() {
		if (FLASH_SUPPORT && mCamera != null) {
			// Where flash can work, the mode cycles auto, on, off, auto. Otherwise the press
			// switches to single-photo mode, the only mode where canFlash can be true.
			if (canFlash()) {
				mFlashMode = nextFlashMode(mFlashMode);
			} else {
				changeImageMode(preference.getSinglePhotoMode());
			}
			syncFlashButton();
		}
	}

	/**
	 * A mode not in the list, such as torch, maps to auto.
	 */
	private String nextFlashMode(String currFlashMode) {
		String[] modes = new String[] {
				Camera.Parameters.FLASH_MODE_AUTO,
				Camera.Parameters.FLASH_MODE_ON,
				Camera.Parameters.FLASH_MODE_OFF,
		};
		for (int i=0; i<3; ++i) {
			if (modes[i].compareTo(currFlashMode) == 0) {
				return modes[(i+1) % 3];
			}
		}
		return modes[0];
	}

	private void setFlashButton(String mode) {
		ImageButton ib = (ImageButton)findViewById(R.id.flashButton);
		// Null shows the disabled icon; a mode not in the list leaves the icon as it was.
		if (mode != null) {
			String[] modes = new String[] {
					Camera.Parameters.FLASH_MODE_AUTO,
					Camera.Parameters.FLASH_MODE_ON,
					Camera.Parameters.FLASH_MODE_OFF,
			};
			int[] icons = new int[] {
					R.drawable.flash_auto,
					R.drawable.flash_on,
					R.drawable.flash_off,
			};
			for (int i=0; i<3; ++i) {
				if (mode.compareTo(modes[i]) == 0) {
					ib.setImageResource(icons[i]);
					break;
				}
			}	
		} else {
			ib.setImageResource(R.drawable.flash_disabled);
		}
	}

	private boolean canFlash() {
		// Probes support by actually setting FLASH_MODE_ON on the camera; callers must apply
		// mFlashMode afterwards, as syncFlashButton does.
		return isRealTakePhoto() && setCameraFlashMode(Camera.Parameters.FLASH_MODE_ON);
	}

	private void syncFlashButton() {
		findViewById(R.id.flashButton).setVisibility(View.VISIBLE);
		if (canFlash()) {
			setFlashButton(mFlashMode);
		} else {
			setFlashButton(null);
		}
		// Undoes the FLASH_MODE_ON probe from canFlash by applying the chosen mode.
		setCameraFlashMode();
	}

	private void initializeFocusTone(){    	
		// Initialize the focus tone generator.
		try {
			// Creating the tone generator can fail; the null left behind is checked in onDestroy.
			mFocusToneGenerator = new ToneGenerator(
					AudioManager.STREAM_SYSTEM, FOCUS_BEEP_VOLUME);
		} catch (Throwable ex) {
			Log.w(TAG, "Exception caught while creating tone generator: ", ex);
			mFocusToneGenerator = null;
		}
	}

	public void initShootSound() {
		// Volume keys on this screen adjust the music stream, the same stream shootSound reads.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		shootMP = MediaPlayer.create(getBaseContext(), R.raw.camera_click);
		try {
			// MediaPlayer.create returns a player that is already prepared, so an
			// IllegalStateException from prepare is caught and only printed.
			shootMP.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		initializeFocusTone();
	}

	public void shootSound()
	{     
		// Nothing plays when shutter sound is off or the music stream volume is 0.
		int volume = 0;
		boolean soundEnabled = preference.getShutterPreference();
		if(soundEnabled)
		{volume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );}

		if (volume != 0)
		{
			if (shootMP != null)
			{
				shootMP.setVolume(volume, volume);
				// Rewinds so each shot replays the click from the start.
				shootMP.seekTo(0);
				shootMP.start();
			}
		}
	}

	/**
	 * Compares the installed versionName with the one saved at the last launch. When they differ,
	 * or the lookup fails and the empty string differs from the saved value, it shows the
	 * changeset dialog and saves the new version.
	 */
	private void checkVersion() {
		String lastLaunchVersion = preference.getLastLaunchVersion();
		String name = this.getPackageName();
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(name, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		String version = "";
		if (info != null) {
			version = info.versionName;
		}
		Log.d(TAG, String.format("%s %s", version, lastLaunchVersion));
		if (version.compareTo(lastLaunchVersion) != 0) {
			showDialog(CHANGESET_DIALOG);
			preference.setLastLanuchVersion(version);
		}
	}

	private void onOrientationChanged(int deg) {
		// The angle is already a multiple of 90. On a landscape display only 90 counts as
		// portrait; on a portrait display only 270 counts as landscape, for example 0 gives
		// portrait and 270 gives landscape.
		int newOrientation = 0;
		if (displayOrientation == DEVICE_LANDSCAPE) {
			if (deg < 45 || deg > 135) {
				newOrientation = DEVICE_LANDSCAPE;
			}
		} else {
			if (deg >= 225 && deg <= 315) {
				newOrientation = DEVICE_LANDSCAPE;
			}
		}
		if (newOrientation != currOrientation) {
			currOrientation = newOrientation;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the first open overlay in this order: purchase box, settings, layout picker,
		// help. Only when none is open does the default back action run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showBuyDialog(false, null)) {
				return true;
			}
			if (isShowingSettings()) {
				hideSettings();
				return true;
			}
			if(isShowingImageModeSetting()){
				hideImageModeSetting();
				return true;
			}
			if(isShowingHelp()){
				hideHelp();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case CAMERA_ERROR_DIALOG:
			// Both error dialogs cannot be cancelled and finish the activity when confirmed.
			builder.setTitle(R.string.error).setMessage(R.string.camera_error).setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();	
				}
			});
			dialog = builder.create();
			break;
		case CHANGESET_DIALOG:{
			WebView webView = new WebView(this);
			String data = getResources().getString(R.string.changeset);
			webView.loadData(data, "text/html", "utf-8");
			builder.setView(webView).setTitle(getString(R.string.new_features)).setCancelable(false)
			.setPositiveButton("OK", null);
			dialog = builder.create();
			break;
		}
		case CARD_ERROR_DIALOG:
			builder.setTitle(R.string.error).setMessage(R.string.card_error).setCancelable(false)
			.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();	
				}
			});
			dialog = builder.create();
			break;

		case LOADING_DIALOG:{

			// The second setMessage replaces the literal with the localised string.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("Processing image...");

			((ProgressDialog) dialog).setMessage(getResources().getString(R.string.processing_image));
			break;
		}
		case SAVING_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("Saving image...");

			((ProgressDialog) dialog).setMessage(getResources().getString(R.string.saving_image));
			break;
		case DIALOG_CANNOT_CONNECT:
			dialog = ViewHelper.createDialog(this, R.string.cannot_connect_title,
					R.string.cannot_connect_message);
			break;
		case DIALOG_BILLING_NOT_SUPPORTED:
			dialog = ViewHelper.createDialog(this, R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		case DIALOG_MARKET_VERSION_TOO_LOW:
			dialog = ViewHelper.createDialog(this, R.string.billing_not_supported_title,
					R.string.market_version_too_low_message);
			break;
		case DIALOG_MARKET_NOT_INSTALLED:
			dialog = ViewHelper.createDialog(this, R.string.billing_not_supported_title,
					R.string.market_not_installed_message);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private int getImageOrientation() {
		// Front camera: the flip is 0 when the camera's display orientation is 0 and 1 otherwise,
		// and the result is (currOrientation + flip + 2) % 4. Portrait with flip 1 gives (0+1+2)%4
		// = 3. The back camera returns currOrientation, 0 or 1.
		if (mCameraManager.isFrontFacingCamera()) {
			int displayFlip = mCameraManager.getDisplayOrientation()==0 ? DEVICE_PORTRAIT : DEVICE_LANDSCAPE;
			Log.d(TAG, String.format("getImageOrientation %d %d", displayFlip, currOrientation));
			return (currOrientation + displayFlip + 2) % 4;
		} else {
			return currOrientation;
		}
	}

	private class ActioncamPurchaseObserver extends PurchaseObserver {

		public ActioncamPurchaseObserver(Handler handler) {
			super(CameraViewBase.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "supported: "+supported);
			if (!supported) {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED);
			} 
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId +" "+purchaseState);

			if (developerPayload != null) {
				Log.i(TAG, itemId+purchaseState + ": " + developerPayload);
			}

			// Only PURCHASED changes anything: the pack is recorded as bought and the lock icons
			// refreshed. Other states are only logged.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {

				Map<String, String> buyParams = new HashMap<String,String>();
				buyParams.put("Item ID", itemId);

				FlurryAgent.logEvent("Layout_Buy", buyParams);

				// Purchase was completed.
				EffectManager.boughtPack(CameraViewBase.this, itemId);
				updateLayoutLockIcons();
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
			} else {
				Log.i(TAG, "purchase failed");
			}        	
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}

	}  

	private void launchEvrevia() {
		Intent intent = new Intent();
		// Starts an activity by class name inside this app's own package, in a new task or one
		// brought to the front and reset.
		intent.setComponent(new ComponentName(getComponentName().getPackageName(), "pelmero.evrevia.EvreviaMain"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);		
	}

	private void choosePictureSize(int target) {
		Camera.Parameters parameters = mCamera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		Camera.Size best = null;
		int minDiff = -1;
		for (Camera.Size s : sizes) {
			int diff = Math.abs(s.width * s.height - target);
			// Keeps the first size with the smallest area difference; with no sizes listed, the
			// parameters are left unchanged.
			if (minDiff < 0 || diff < minDiff) {
				minDiff = diff;
				best = s;
			}
		}
		if (best == null) {
			Log.d(TAG, "no picture size?");
		} else {
			parameters.setPictureSize(best.width, best.height);
			mCamera.setParameters(parameters);
		}
	}

	/**
	 * Subclasses supply the result-screen intent; finishTakePhotos adds oriUri, resultUri, title,
	 * orientation and, when present, thumbUri.
	 */
	protected abstract Intent resultImageViewIntent();

	private void goActionsnapProMarket() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.pro_market_uri)));
		startActivity(i);
	}

	protected void setShowProVersionAds(boolean b) {
		SHOW_PRO_ADS = b;
	}

	protected void setFlashSupport(boolean b) {
		FLASH_SUPPORT = b;
	}

	protected void setFrontCameraSupport(boolean b) {
		FRONT_CAMERA_SUPPORT = b;
	}

	private void checkFrontCameraSupport() {
		Log.d(TAG, String.format("SDK %d, FRONT_CAMERA_SUPPORT %d", SDK, FRONT_CAMERA_SUPPORT?1:0));
		boolean supported = false;
		// The switch-camera button is shown and wired only when a subclass enables front-camera
		// support and more than one camera exists.
		if (FRONT_CAMERA_SUPPORT && CameraManager.getNumberOfCameras() > 1) {
			supported = true;
		}
		if (supported) {
			View switchCameraButton = findViewById(R.id.switchCameraButton);
			switchCameraButton.setVisibility(View.VISIBLE);
			switchCameraButton.setOnClickListener(this);
		}
	}

	private void checkFlashSupport() {
		View v = findViewById(R.id.flashButton);
		if (FLASH_SUPPORT) {
			syncFlashButton();
		} else {
			// Without flash support the button is hidden, and the setCameraFlashMode call that
			// follows does nothing.
			v.setVisibility(View.INVISIBLE);
		}
		setCameraFlashMode();
	}
	
	
}
