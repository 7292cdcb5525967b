/*
 * Shows a captured photo full screen, lets the user preview colour effects on it, and then save,
 * share or upload the result, with in-app purchase of locked effect packs. onCreate reads the
 * photo and optional thumbnail URIs from the intent, and initBitmap decodes and scales them.
 * initEffectButtons builds one thumbnail button per effect, and ApplyEffectTask renders the chosen
 * effect on a copy of the source bitmap off the UI thread. Saving runs a ReprocessImageTask on the
 * file at path, then records savedUri, which sharing and uploading read afterwards. Purchases go
 * through BillingService, and ActioncamPurchaseObserver unlocks packs and refreshes the lock
 * icons.
 */
package pelmero.actionsnap.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.mobclick.android.MobclickAgent;
import com.evrevia.actioncam.base.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import pelmero.actionsnap.base.helpers.ActionsnapHelper;
import pelmero.actionsnap.base.helpers.EffectManager;
import pelmero.actionsnap.base.helpers.ImageManager;
import pelmero.actionsnap.base.helpers.ReprocessImageTask;
import pelmero.actionsnap.base.helpers.Util;
import pelmero.actionsnap.base.helpers.ViewHelper;
import pelmero.actionsnap.base.iab.BillingService;
import pelmero.actionsnap.base.iab.BillingService.RequestPurchase;
import pelmero.actionsnap.base.iab.BillingService.RestoreTransactions;
import pelmero.actionsnap.base.iab.Consts.PurchaseState;
import pelmero.actionsnap.base.iab.Consts.ResponseCode;
import pelmero.actionsnap.base.iab.PurchaseObserver;
import pelmero.actionsnap.base.iab.ResponseHandler;
import pelmero.actionsnap.base.model.PhototEffect;
import pelmero.actionsnap.base.model.PreferencesWrapper;
import pelmero.actionsnap.base.model.ResultImageConfig;
import pelmero.imagelib.ImageUtil;

public class ResultImageViewBase extends TrackedActivity implements
		OnClickListener {
	/**
	 * mMode is compared with EDIT_MODE in onKeyDown to decide whether Back cancels the effect
	 * change.
	 */
	private static final int NORMAL_MODE = 0;
	private static final int EDIT_MODE = 1;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; they must stay distinct from
	 * the DIALOG_* billing ids below because one switch handles both sets.
	 */
	private static final int LOADING_DIALOG = 0;
	private static final int DELETE_DIALOG = 1;
	private static final int SAVING_DIALOG = 2;

	private static final String TAG = "ResultImageView";

	private static final String EVENT_SHARE = "share";
	private static final String EVENT_EFFECT_WHEN_SAVE = "effect_when_save";

	private GestureCamApplication context;
	private Handler handler;

	private EffectManager effectManager;

	/**
	 * Source bitmap, scaled to fit the display; every effect is applied to a copy of it, so it
	 * stays unmodified and can be reused for the next effect.
	 */
	private Bitmap srcBmp;
	/**
	 * Square thumbnail sized to one effect button, used to render the preview on each effect
	 * button.
	 */
	private Bitmap srcThumb;

	private String path;
	private String title;
	private int imageMode;
	/**
	 * imageOrientation comes from the intent; bmpOrientation is copied from it in initBitmap and
	 * is the value passed to ApplyEffectTask.
	 */
	private int imageOrientation;
	private int bmpOrientation;
	/**
	 * currentEffectMode is the effect shown now; lastEffectMode is the effect of the last
	 * successful save, which cancelEdit returns to.
	 */
	private int currentEffectMode;
	private int lastEffectMode;
	private Uri oriUri;
	/**
	 * Stays null until the first successful save; shareImage and uploadImage both read it.
	 */
	private Uri savedUri;
	private String savedPath;
	private Uri thumbUri;

	private int mMode = NORMAL_MODE;
	private boolean mShowingEffectChoicer;
	private View effectChooser;

	/**
	 * Billing dialog ids; onCreateDialog maps each to a title and message pair.
	 */
	private static final int DIALOG_BILLING_NOT_SUPPORTED = 12;
	private static final int DIALOG_CANNOT_CONNECT = 11;
	private static final int DIALOG_MARKET_VERSION_TOO_LOW = 13;
	private static final int DIALOG_MARKET_NOT_INSTALLED = 14;

	private ActioncamPurchaseObserver actioncamPurchaseObserver;
	private BillingService billingService;

	private BroadcastReceiver cameraKeyReceiver;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Startup order matters: the layout must be set before bindEvents finds the buttons, and
	 * initBitmap must produce srcThumb before initEffectButtons renders previews from it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, String.format("ResultImageView allocated memory %d",
				Debug.getNativeHeapAllocatedSize()));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.combine);
		context = (GestureCamApplication) getApplicationContext();
		handler = new Handler();
		actioncamPurchaseObserver = new ActioncamPurchaseObserver(handler);
		billingService = new BillingService();
		billingService.setContext(this);
		ResponseHandler.register(actioncamPurchaseObserver);
		bindEvents();

		// A missing title extra is replaced by a generated one, which saveImage later passes to
		// ReprocessImageTask.
		title = getIntent().getStringExtra("title");
		if (title == null) {
			title = ActionsnapHelper.generateTitle();
		}
		final String oriUri = getIntent().getStringExtra("oriUri");
		final String thumbUri = getIntent().getStringExtra("thumbUri");
		final int orientation = getIntent().getIntExtra("orientation", 0);
		// Without oriUri there is no photo to show, so the activity reports an error and finishes,
		// with no bitmap loaded.
		if (oriUri == null) {
			Toast.makeText(this, R.string.error_processing_image,
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			// The extra is a URI string, and only its path part is kept in path for decoding and
			// saving.
			path = oriUri;
			this.oriUri = Uri.parse(path);
			path = this.oriUri.getPath();

			if (thumbUri != null) {
				this.thumbUri = Uri.parse(thumbUri);
			} else {
				this.thumbUri = null;
			}

			final PreferencesWrapper pref = new PreferencesWrapper(context);
			imageMode = pref.getImageMode();
			currentEffectMode = pref.getEffectMode();
			// Starting with lastEffectMode equal to currentEffectMode makes cancelEdit do nothing
			// until the user picks a different effect.
			lastEffectMode = currentEffectMode;
			imageOrientation = orientation;
			findView();
			initBitmap();

			// If decoding failed there is nothing to edit, so the activity finishes.
			if (srcBmp == null) {
				backToCamera();
			} else {

				// Renders the preferred effect at once; the arguments must follow the order
				// Bitmap, effect id, image mode, orientation that ApplyEffectTask.doInBackground
				// casts them in.
				new ApplyEffectTask().execute(srcBmp, currentEffectMode,
						imageMode, bmpOrientation);
				mShowingEffectChoicer = false;
				initEffectButtons();
				Log.d(TAG, String.format("ResultImageView allocated memory %d",
						Debug.getNativeHeapAllocatedSize()));
			}
		}

	}

	private void findView() {
		effectChooser = findViewById(R.id.effect_choicer);
	}

	/**
	 * Decodes the photo, passing the longer display side to smartDecode, then scales it down,
	 * never up, so it fits the display in landscape terms. It also builds srcThumb, either from
	 * the separate thumbnail file or by cropping the centre of srcBmp.
	 */
	private void initBitmap() {
		final Display display = getWindowManager().getDefaultDisplay();
		final int dW = display.getWidth();
		final int dH = display.getHeight();
		Log.d(TAG, path);
		srcBmp = ImageUtil.smartDecode(path, dW > dH ? dW : dH);
		if (srcBmp != null) {
			int bmpW = srcBmp.getWidth();
			int bmpH = srcBmp.getHeight();
			boolean rotated = false;
			// The longer bitmap side is matched against the display width. For example, a 600x1000
			// portrait bitmap is treated as 1000x600 and rotated is set to true.
			if (bmpW < bmpH) {
				int t = bmpW;
				bmpW = bmpH;
				bmpH = t;
				rotated = true;

			}
		

			float wRatio = (float) dW / bmpW;
			float hRatio = (float) dH / bmpH;
			// Ratios are capped at 1, so a small image is never enlarged. With an 800x480 display
			// and a 1000x600 bitmap, both ratios are 0.8, and the result is 800x480, or 480x800
			// for the portrait bitmap since the matrix scales without rotating.
			if (wRatio > 1) {
				wRatio = 1;
			}
			if (hRatio > 1) {
				hRatio = 1;
			}
			final float ratio = (wRatio < hRatio ? wRatio : hRatio);
			final Matrix matrix = new Matrix();
			matrix.postScale(ratio, ratio);
			bmpOrientation = imageOrientation;

			// The matrix is applied to the bitmap's real, unswapped size; uniform scaling keeps
			// its orientation unchanged.
			srcBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(),
					srcBmp.getHeight(), matrix, true);
			final int side = getResources().getDimensionPixelSize(
					R.dimen.effect_btn_side);
			if (thumbUri != null) {
				Log.d(TAG, thumbUri.getPath());
				srcThumb = BitmapFactory.decodeFile(thumbUri.getPath());
				if (srcThumb != null) {
					// The separate thumbnail is cropped to a 1:1 square and turned -90 degrees
					// when the main bitmap was portrait.
					srcThumb = ImageUtil.cropCenter(srcThumb, 1, 1);
				}
				if (srcThumb != null && rotated) {
					final Matrix thumbMatrix = new Matrix();
					thumbMatrix.postRotate(-90);
					srcThumb = Bitmap.createBitmap(srcThumb, 0, 0,
							srcThumb.getWidth(), srcThumb.getHeight(),
							thumbMatrix, true);
				}
			}

			// use cropped thumbnail
			if (srcThumb == null) {
				srcThumb = ImageUtil.cropCenter(srcBmp, 1, 1);
			}
			// Whichever source was used, the thumbnail ends up side by side pixels, matching the
			// effect button dimension.
			srcThumb = ImageUtil.resizeBitmap(srcThumb, side, side);
		}

	}

	private void bindEvents() {
		findViewById(R.id.shareButton).setOnClickListener(this);
		findViewById(R.id.uploadButton).setOnClickListener(this);
		findViewById(R.id.editButton).setOnClickListener(this);
		findViewById(R.id.cameraButton).setOnClickListener(this);
		findViewById(R.id.saveButton).setOnClickListener(this);
		findViewById(R.id.cancelButton).setOnClickListener(this);
		findViewById(R.id.effectButton).setOnClickListener(this);
		findViewById(R.id.canvas).setOnClickListener(this);
		findViewById(R.id.closeEffectButton).setOnClickListener(this);
	}

	/**
	 * Each effect item view is tagged with its PhototEffect so updateEffectLockIcons can later
	 * find which effect a child belongs to. A preview is rendered per effect from srcThumb with
	 * orientation 0, all through one Util that is reset after the loop.
	 */
	private void initEffectButtons() {
		effectManager = new EffectManager();
		final PreferencesWrapper pref = new PreferencesWrapper(context);
		final LinearLayout container = (LinearLayout) findViewById(R.id.effect_choicer_container);
		final Util util = new Util();
		for (int i = 0, n = pref.getEffectModesCount(); i < n; i++) {
			final int ef = pref.getEffectModeNum(i);
			final PhototEffect effect = new PhototEffect(ef,
					pref.getEngVerbalEffectMode(ef), pref.getEffectPack(ef));
			effectManager.addEffect(effect);
			final View view = getLayoutInflater().inflate(R.layout.effect_item,
					container, false);
			final ImageButton eb = (ImageButton) view.findViewById(R.id.thumb);
			final TextView tv = (TextView) view.findViewById(R.id.effect_name);
			final View lock = view.findViewById(R.id.lock);
			tv.setText(effect.getName());
			view.setTag(effect);
			// The lock overlay starts hidden; it is shown only for paid effects whose pack is not
			// recorded as bought.
			if (!effect.isFree() && !EffectManager.isBought(this, effect)) {
				lock.setVisibility(View.VISIBLE);
			}
			// A thumbnail taken from its own file is rendered in single image mode. Otherwise it
			// uses the same image mode as the full photo.
			int thumbMode;
			if (thumbUri == null) {
				thumbMode = imageMode;
			} else {
				thumbMode = Util.SINGLE_IMAGE_MODE;
			}
			// The thumbnail is passed with a null target bitmap, unlike ApplyEffectTask, which
			// passes its own mutable copy.
			final Bitmap thumb = util.applyEffect(srcThumb, ef, thumbMode, 0,
					null);
			eb.setImageBitmap(thumb);

			eb.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					// Free or bought effects render on the full bitmap in the background.
					// currentEffectMode is updated immediately, before the render finishes, and
					// lastEffectMode stays unchanged until a save. Locked effects open the
					// purchase box for their pack instead.
					if (effect.isFree()
							|| EffectManager.isBought(ResultImageViewBase.this,
									effect)) {
						new ApplyEffectTask().execute(srcBmp, effect.getId(),
								imageMode, bmpOrientation);
						currentEffectMode = effect.getId();

					} else {
						showBuyDialog(true, effect.getPack());
					}
				}
			});
			container.addView(view);
		}
		// The container is given wrap-content size inside its FrameLayout parent after all items
		// have been added.
		util.reset();
		container.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	private void updateImage(final Bitmap bmp) {
		final ImageView iv = (ImageView) findViewById(R.id.canvas);
		iv.setImageBitmap(bmp);
	}

	@Override
	public void onResume() {
		// Fullscreen is set again one second after resuming; the camera-button receiver registered
		// here is created fresh on each resume and must be unregistered in onPause.
		super.onResume();
		MobclickAgent.onResume(this);
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}, 1000);

		cameraKeyReceiver = new CameraKeyReceiver();
		registerReceiver(cameraKeyReceiver, new IntentFilter(
				"android.intent.action.CAMERA_BUTTON"));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		Log.d(TAG, "onPause");
		unregisterReceiver(cameraKeyReceiver);
	}

	@Override
	public void onDestroy() {
		// Unbinds billing and recycles the source bitmap. The canvas bitmap reference is then
		// cleared, so the ImageView no longer holds the rendered copy.
		billingService.unbind();
		if (srcBmp != null) {
			srcBmp.recycle();
		}
		final ImageView iv = (ImageView) findViewById(R.id.canvas);
		iv.setImageBitmap(null);
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	public void onClick(final View v) {
		Log.d(TAG, String.format("v.getId() : %d", v.getId()));
		Log.d(TAG, String.format("v visibility %s", v.getVisibility()));
		// The effect button, the close button and a tap on the canvas all toggle the effect
		// chooser.
		if (v.getVisibility() == View.VISIBLE) {
			// only react to clicks on visible views
			if (v.getId() == R.id.shareButton) {
				shareImage();
			} else if (v.getId() == R.id.uploadButton) {
				saveImage(true);
			} else if (v.getId() == R.id.cameraButton) {
				backToCamera();
			} else if (v.getId() == R.id.saveButton) {
				saveImage(false);
			} else if (v.getId() == R.id.cancelButton) {
				cancelEdit();
			} else if (v.getId() == R.id.effectButton) {
				toggleEffectChooser();
			} else if (v.getId() == R.id.canvas) {
				canvasOnClick();
			} else if (v.getId() == R.id.closeEffectButton) {
				toggleEffectChooser();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean ret = true;
	    // Back is handled in priority order: first hide a visible purchase box, then the effect
	    // chooser, then cancel an edit. Only when none applies does the activity finish and pass
	    // the key on. Other keys go straight to the default handling.
	    if(keyCode == KeyEvent.KEYCODE_BACK ){
	    	if(showBuyDialog(false, null)) {
	    		// the buy dialog was showing and is now hidden
	    	} else if (mShowingEffectChoicer) {
				hideEffectChoicer();
			} else if (mMode == EDIT_MODE) {
				cancelEdit();
			} else {
				backToCamera();
				ret = super.onKeyDown(keyCode, event);
			}	   	
	    } else {
	    	ret = super.onKeyDown(keyCode, event);
	    }
	    return ret;
		
	}

	/**
	 * Returns whether the purchase box was visible before this call, which lets onKeyDown know
	 * whether Back closed it. With show true, pack must be non-null: "shiny_filter" shows the
	 * shiny artwork and any other pack shows the vintage one. Tapping the artwork starts the
	 * purchase and hides the box.
	 */
	protected boolean showBuyDialog(final boolean show, String pack) {
		boolean ret = false;
		View view = findViewById(R.id.iab_box);
		int oldVisibility = view.getVisibility();
		ImageButton button = (ImageButton)view.findViewById(R.id.pack_img);
		if(show) {
			view.setVisibility(View.VISIBLE);
			if(pack.equals("shiny_filter")) {
				button.setImageResource(R.drawable.shiny_filter);
			} else {
				button.setImageResource(R.drawable.vintage_filter);
			}
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					initiatePurchase(pack);
					view.setVisibility(View.INVISIBLE);
				}
			
			});
		} else {
			view.setVisibility(View.INVISIBLE);
		}
		
		ret = (oldVisibility == View.VISIBLE);
		return ret;
	}

	/**
	 * The purchase is tried only when the com.android.vending package is installed and its
	 * versionCode is at least 4002304. A lower version or a missing package shows its own dialog,
	 * and a requestPurchase call that returns false shows the billing-not-supported dialog.
	 */
	public void initiatePurchase(final String itemId) {
		final Map<String, String> buyParams = new HashMap<String, String>();
		buyParams.put("Item ID", itemId);
		FlurryAgent.logEvent("Effect_BeforeBuy", buyParams);

		PackageInfo pInfo;
		try {
			pInfo = this.getPackageManager().getPackageInfo(
					"com.android.vending", 0);
			Log.d(TAG, Integer.toString(pInfo.versionCode));
			if (pInfo.versionCode >= 4002304) {
				Log.d(TAG, "Buying: " + itemId);
				if (!billingService.requestPurchase(itemId, null)) {
					showDialog(DIALOG_BILLING_NOT_SUPPORTED);
				}
			} else {
				showDialog(DIALOG_MARKET_VERSION_TOO_LOW);
			}
		} catch (final PackageManager.NameNotFoundException e) {
			showDialog(DIALOG_MARKET_NOT_INSTALLED);
			e.printStackTrace();
		}
	}

	/**
	 * Registered with ResponseHandler in onCreate and runs on the activity's handler. Only a
	 * PURCHASED state changes anything: it records the pack with EffectManager and clears matching
	 * lock icons. Other callbacks only log.
	 */
	private class ActioncamPurchaseObserver extends PurchaseObserver {

		public ActioncamPurchaseObserver(final Handler handler) {
			super(ResultImageViewBase.this, handler);
		}

		@Override
		public void onBillingSupported(final boolean supported) {
			Log.i(TAG, "supported: " + supported);
			if (!supported) {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED);
			}
		}

		@Override
		public void onPurchaseStateChange(final PurchaseState purchaseState,
				final String itemId, final int quantity,
				final long purchaseTime, final String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
					+ purchaseState);

			if (developerPayload != null) {
				Log.i(TAG, itemId + purchaseState + ": " + developerPayload);
			}

			if (purchaseState == PurchaseState.PURCHASED) {
				final Map<String, String> buyParams = new HashMap<String, String>();
				buyParams.put("Item ID", itemId);
				FlurryAgent.logEvent("Effect_Buy", buyParams);
				EffectManager.boughtPack(ResultImageViewBase.this, itemId);
				updateEffectLockIcons();
			}
		}

		@Override
		public void onRequestPurchaseResponse(
				final RequestPurchase request,
				final ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode);
			if (responseCode == ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
			} else {
				Log.i(TAG, "purchase failed");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				final RestoreTransactions request,
				final ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}

	/**
	 * The effect, image mode and orientation in effect when the save starts are copied into the
	 * config, so later effect taps do not change this save. Analytics events are sent before the
	 * save task runs.
	 */
	private void saveImage(final boolean upload) {
		final ResultImageConfig config = new ResultImageConfig();
		config.effectMode = currentEffectMode;
		config.imageMode = imageMode;
		config.orientation = imageOrientation;
		final PreferencesWrapper pref = new PreferencesWrapper(context);
		EasyTracker.getTracker().setCustomVar(1, "Effect",
				pref.getEngVerbalEffectMode(currentEffectMode));
		EasyTracker.getTracker().trackEvent("Photos", "Save", "", 0);
		final Map<String, String> photoParams = new HashMap<String, String>();
		photoParams.put("Effect",
				pref.getEngVerbalEffectMode(currentEffectMode));
		FlurryAgent.logEvent("Photos_Save", photoParams);
		MobclickAgent.onEvent(this, EVENT_EFFECT_WHEN_SAVE,
				pref.getEngVerbalEffectMode(currentEffectMode));
		new ReprocessImageTask(context, config) {
			@Override
			public void onPreExecute() {
				showDialog(SAVING_DIALOG);
			}

			@Override
			public void onPostExecute(final String uri) {
				// dismissDialog throws IllegalArgumentException when the dialog is not currently
				// managed, for example after the activity was recreated; the save result is still
				// handled.
				try {
					dismissDialog(SAVING_DIALOG);
				} catch (final IllegalArgumentException e) {
					// ignore it
				}
				if (uri == null) {
					Toast.makeText(ResultImageViewBase.this,
							R.string.error_saving_image, Toast.LENGTH_LONG)
							.show();
				} else {
					// A successful save fixes the current effect as the last saved one and stores
					// it as the preferred effect for later sessions. Upload runs only after this,
					// so savedUri is already set when uploadImage reads it.
					savedUri = Uri.parse(uri);
					lastEffectMode = currentEffectMode;
					final PreferencesWrapper pref = new PreferencesWrapper(
							getApplicationContext());
					pref.setEffectMode(lastEffectMode);
					if (upload) {
						uploadImage();
					}
				}
			}
		}.execute(path, title, savedUri);
	}

	/**
	 * Reverts to the effect of the last save and re-renders only if the user has changed it since;
	 * otherwise nothing is redrawn.
	 */
	private void cancelEdit() {
		if (currentEffectMode != lastEffectMode) {
			currentEffectMode = lastEffectMode;
			new ApplyEffectTask().execute(srcBmp, currentEffectMode, imageMode,
					imageOrientation);
		}
	}

	private void deleteImage() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_delete)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								// The progress dialog is shown before the background work and
								// dismissed afterwards. The toast and return to the camera happen
								// after the task ends, whatever it did.
								new DeleteImageTask() {
									@Override
									public void onPreExecute() {
										showDialog(DELETE_DIALOG);
									}

									@Override
									public void onPostExecute(final String uri) {
										try {
											dismissDialog(DELETE_DIALOG);
										} catch (final IllegalArgumentException e) {
											// ignore it
										}
										Toast.makeText(context,
												R.string.image_deleted,
												Toast.LENGTH_SHORT).show();
										backToCamera();
									}
								}.execute();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void shareImage() {
		final PreferencesWrapper pref = new PreferencesWrapper(context);
		EasyTracker.getTracker().setCustomVar(1, "Effect",
				pref.getEngVerbalEffectMode(currentEffectMode));
		EasyTracker.getTracker().trackEvent("Photos", "Share", "", 0);
		final Map<String, String> photoParams = new HashMap<String, String>();
		photoParams.put("Effect",
				pref.getEngVerbalEffectMode(currentEffectMode));
		FlurryAgent.logEvent("Photos_Share", photoParams);
		final String defaultText = getResources().getString(
				R.string.default_share_content);

		// Sends savedUri as a JPEG stream with the default share text through a chooser; if no
		// activity can handle the intent, a short toast is shown instead.
		final Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("image/jpeg");
		i.putExtra(android.content.Intent.EXTRA_STREAM, savedUri);
		i.putExtra(android.content.Intent.EXTRA_TEXT, defaultText);
		MobclickAgent.onEvent(this, EVENT_SHARE);
		try {
			startActivity(Intent.createChooser(i, getResources().getString(
					R.string.share_title)));
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(context, "No way to share!", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void uploadImage() {
		final PreferencesWrapper pref = new PreferencesWrapper(context);
		EasyTracker.getTracker().setCustomVar(1, "Effect",
				pref.getEngVerbalEffectMode(currentEffectMode));
		EasyTracker.getTracker().trackEvent("Photos", "Upload", "", 0);
		final Map<String, String> photoParams = new HashMap<String, String>();
		photoParams.put("Effect",
				pref.getEngVerbalEffectMode(currentEffectMode));
		FlurryAgent.logEvent("Photos_Upload", photoParams);
		final Intent uploadIntent = new Intent();
		uploadIntent.setComponent(new ComponentName(
				this.getComponentName().getPackageName(),
				"pelmero.evrevia.Upload"));
		// Upload needs a real file path resolved from savedUri; when none can be found, the
		// activity finishes without starting the upload screen.
		final String fileUri = ImageManager.getRealPathFromURI(
				this.getContentResolver(), savedUri);
		if (fileUri != null) {
			uploadIntent.putExtra("fileUri", fileUri);
			startActivity(uploadIntent);
		} else {
			this.finish();
		}

	}

	private void backToCamera() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.back) {
			backToCamera();
		} else if (item.getItemId() == R.id.evrevia) {
			final Intent i = new Intent();
			// Launches a named activity class within this app's own package, in a new task that is
			// reset if needed.
			i.setComponent(new ComponentName(this.getComponentName()
					.getPackageName(), "pelmero.evrevia.EvreviaMain"));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(i);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Ids not handled by this switch return null.
		Dialog dialog = null;
		switch (id) {
		case LOADING_DIALOG: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(
					R.string.applying_effect));
			dialog = progressDialog;
			break;
		}
		case DELETE_DIALOG: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Delete image...");
			progressDialog.setMessage(getResources().getString(
					R.string.deleting_image));
			dialog = progressDialog;
			break;
		}
		case SAVING_DIALOG: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(
					R.string.saving_image));
			dialog = progressDialog;
			break;
		}
		case DIALOG_CANNOT_CONNECT:
			dialog = ViewHelper.createDialog(
					this, R.string.cannot_connect_title,
					R.string.cannot_connect_message);
			break;
		case DIALOG_BILLING_NOT_SUPPORTED:
			dialog = ViewHelper.createDialog(
					this, R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;

		case DIALOG_MARKET_VERSION_TOO_LOW:
			dialog = ViewHelper.createDialog(
					this, R.string.billing_not_supported_title,
					R.string.market_version_too_low_message);
			break;
		case DIALOG_MARKET_NOT_INSTALLED:
			dialog = ViewHelper.createDialog(
					this, R.string.billing_not_supported_title,
					R.string.market_not_installed_message);
			break;
		}
		return dialog;
	}

	private void toggleEffectChooser() {
		Log.d(TAG, "toggle effect choicer");
		if (effectChooser.getVisibility() == View.VISIBLE) {
			hideEffectChoicer();
		} else {
			showEffectChoicer();
		}
	}

	/**
	 * The view is made visible before the grow animation starts so the animation has something to
	 * draw.
	 */
	private void showView(final View v, final boolean doAnimation) {
		v.setVisibility(View.VISIBLE);
		final Animation showAnim = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		showAnim.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(final Animation animation) {
				Log.d(TAG, "onAnimationEnd");
				v.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(final Animation animation) {
			}

			public void onAnimationStart(final Animation animation) {
			}
		});
		v.startAnimation(showAnim);
	}

	private void hideView(final View v, final boolean doAnimation) {
		final Animation hideAnim = AnimationUtils.loadAnimation(this,
				R.anim.shrink_from_bottom);
		// With doAnimation false, the duration is set to 0, so the shrink ends at once and the
		// listener still sets the view to GONE.
		if (!doAnimation) {
			hideAnim.setDuration(0);
		}
		hideAnim.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(final Animation animation) {
				Log.d(TAG, "onAnimationEnd");
				v.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(final Animation animation) {
			}

			public void onAnimationStart(final Animation animation) {
			}
		});
		v.startAnimation(hideAnim);
	}

	private void showEffectChoicer() {
		final View v = findViewById(R.id.effect_choicer);
		showView(v, true);
		mShowingEffectChoicer = true;
	}

	private void hideEffectChoicer() {
		hideEffectChoicer(true);
	}

	private void hideEffectChoicer(final boolean doAnimation) {
		Log.d(TAG, "hideEffectChoicer");
		// Skipped if the chooser is already marked hidden, so repeated calls do not restart the
		// shrink animation.
		if (mShowingEffectChoicer) {
			final View v = findViewById(R.id.effect_choicer);
			hideView(v, doAnimation);
			mShowingEffectChoicer = false;
		}
	}

	private void canvasOnClick() {
		Log.d(TAG, "canvasOnClick");
		toggleEffectChooser();
	}

	/**
	 * Runs on the arguments Bitmap, effect id, image mode and orientation, in that order; a
	 * different order fails with a ClassCastException in doInBackground. The effect's display name
	 * is read in the background and shown as a toast once the rendered bitmap is on the canvas.
	 */
	private class ApplyEffectTask extends AsyncTask<Object, Void, Bitmap> {
		private static final String TAG = "ApplyEffectTask";
		private String message;

		@Override
		public void onPreExecute() {
			Log.d(TAG, "onPreExecute");
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected Bitmap doInBackground(final Object... args) {
			final Bitmap srcBmp = (Bitmap) args[0];
			final int effect = (Integer) args[1];
			final int mode = (Integer) args[2];
			final int orientation = (Integer) args[3];
			final Util util = new Util();
			// Works on a mutable ARGB_8888 copy, so srcBmp keeps the unedited pixels for the next
			// effect; the copy is passed as both the source and the target of applyEffect.
			Bitmap bmp = srcBmp.copy(Config.ARGB_8888, true);
			bmp = util.applyEffect(bmp, effect, mode, orientation, bmp);
			util.reset();
			final PreferencesWrapper pref = new PreferencesWrapper(
					getApplicationContext());
			message = pref.getVerbalEffectMode(effect);
			return bmp;
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			updateImage(result);
			try {
				dismissDialog(LOADING_DIALOG);
			} catch (final IllegalArgumentException e) {
				// ignore it
			}
			Log.d(TAG, "onPostExecute");
			Toast.makeText(ResultImageViewBase.this, message, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private class DeleteImageTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(final String... params) {
			ImageManager
					.removeImageFromContentResolver(getContentResolver(),
							savedUri);
			final File imageFile = new File(savedPath);
			imageFile.delete();
			return null;
		}

	}

	/**
	 * Walks the effect items built by initEffectButtons and sets each lock overlay both ways from
	 * the effect's free flag and the bought record; children without a lock view are skipped.
	 */
	public void updateEffectLockIcons() {
		final LinearLayout container = (LinearLayout) findViewById(R.id.effect_choicer_container);
		for (int i = 0; i < container.getChildCount(); i++) {
			final View view = container.getChildAt(i);
			final View lock = view.findViewById(R.id.lock);
			if (lock != null) {
				final PhototEffect effect = (PhototEffect) view.getTag();
				if (effect.isFree() || EffectManager.isBought(this, effect)) {
					lock.setVisibility(View.INVISIBLE);
				} else {
					lock.setVisibility(View.VISIBLE);
				}
			}
		}
	}

}
