/*
 * Exercises the result screen that follows a shot. start writes a 640x480 grey JPEG and a 160x120
 * grey thumbnail into the cache dir, then opens ResultImageView with the extras the camera screen
 * sends. Tests read the effect chooser by index, each item having a thumb and a lock, and tell
 * from the canvas colour whether sepia is applied. Saves land in Host's in-memory media store,
 * whose rows show what was written. Purchases go through a store package faked in the package
 * manager and the alert dialog that follows.
 */
package pelmero.actionsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.evrevia.actioncam.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import pelmero.Host;
import pelmero.actionsnap.base.GestureCamApplication;
import pelmero.actionsnap.base.helpers.EffectManager;
import pelmero.actionsnap.base.model.PreferencesWrapper;
import pelmero.actionsnap.free.CameraView;
import pelmero.actionsnap.free.ResultImageView;

/** C14 to C18: the result screen opened as the camera screen opens it, on a grey picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultImageViewTest {
	private GestureCamApplication app;

	@Before
	public void setUp() {
		Host.setUp();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = (GestureCamApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void opensOnThePictureWithTheSavedEffectAndAThumbnailPerEffect() {
		// The saved effect 3 must be applied on open and announced by name.
		new PreferencesWrapper(app).setEffectMode(3);
		ResultImageView screen = start();
		assertTrue(brownish(center(canvas(screen))));
		assertEquals("Sepia", ShadowToast.getTextOfLatestToast());
		LinearLayout effects = screen.findViewById(R.id.effect_choicer_container);
		assertEquals(20, effects.getChildCount());
		int locks = 0;
		for (int i = 0; i < 20; i++) {
			// Counts the items whose lock shows.
			locks += effects.getChildAt(i).findViewById(R.id.lock).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(11, locks); // effects 9 to 19 are in the two paid packs
		// Effect 0 leaves its thumbnail grey, while effect 3's thumbnail is brownish.
		assertFalse(brownish(center(thumb(screen, 0))));
		assertTrue(brownish(center(thumb(screen, 3))));
	}

	@Test
	public void tapsCancelAndBackOrder() {
		ResultImageView screen = start();
		View chooser = screen.findViewById(R.id.effect_choicer);
		// Tapping the canvas shows the chooser.
		screen.findViewById(R.id.canvas).performClick();
		assertEquals(View.VISIBLE, chooser.getVisibility());
		tap(screen, 3);
		assertEquals("Sepia", ShadowToast.getTextOfLatestToast());
		assertTrue(brownish(center(canvas(screen))));
		// Cancel returns to Normal and clears the effect from the canvas.
		screen.findViewById(R.id.cancelButton).performClick();
		idle();
		assertEquals("Normal", ShadowToast.getTextOfLatestToast());
		assertFalse(brownish(center(canvas(screen))));

		// Effect 14 is locked, so a tap opens the purchase box instead of applying it.
		tap(screen, 14);
		View box = screen.findViewById(R.id.iab_box);
		assertEquals(View.VISIBLE, box.getVisibility());
		// Back closes the buy box first and then hides the chooser, which reads GONE only after a
		// second of idling. Only the third back finishes the screen.
		back(screen);
		assertEquals(View.INVISIBLE, box.getVisibility());
		back(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, chooser.getVisibility());
		assertFalse(screen.isFinishing());
		back(screen);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void menuOpensPhotoSharingAndGoesBack() {
		ResultImageView screen = start();
		RoboMenu menu = new RoboMenu(screen);
		// RoboMenu stands in for the options menu, so its items can be selected by id.
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(R.id.evrevia));
		assertEquals("pelmero.evrevia.EvreviaMain", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(menu.findItem(R.id.back));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void missingOriUriToastsAndCloses() {
		// Opened with no extras, the screen toasts a processing error and finishes.
		ResultImageView screen = Robolectric.buildActivity(ResultImageView.class).setup().get();
		assertEquals(app.getString(R.string.error_processing_image), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void saveWritesTheJpegAndReplacesItsRow() throws Exception {
		ResultImageView screen = start();
		tap(screen, 3);
		ContentValues first = save(screen);
		String path = first.getAsString(MediaStore.Images.Media.DATA);
		// The JPEG is written as t.jpg, named after the title, under the app's getDir(). Its EXIF
		// Make and Model carry the app name and the mode with the effect.
		assertEquals(new File(app.getDir(), "t.jpg").getPath(), path);
		ExifInterface exif = new ExifInterface(path);
		assertEquals("Action Cam", exif.getAttribute("Make"));
		assertEquals("Grid 2x2 Sepia", exif.getAttribute("Model"));
		// Saving also stores the chosen effect as the default.
		assertEquals(3, new PreferencesWrapper(app).getEffectMode());
		Uri firstRow = Host.MediaStoreProvider.rows.keySet().iterator().next();
		// A second save still leaves one row, under a new Uri. With this provider that can only
		// mean the old row was deleted and a new one inserted with the next id.
		save(screen);
		assertEquals(1, Host.MediaStoreProvider.rows.size());
		assertNotEquals(firstRow, Host.MediaStoreProvider.rows.keySet().iterator().next());
	}

	@Test
	public void shareSendsTheSavedPicture() {
		ResultImageView screen = start();
		save(screen);
		screen.findViewById(R.id.shareButton).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream is the media-store row Uri.
		assertEquals(Host.MediaStoreProvider.rows.keySet().iterator().next(), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(app.getString(R.string.default_share_content), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void uploadSavesThenOpensUploadWithThePath() {
		ResultImageView screen = start();
		// Upload saves first, then passes the saved path from the row's DATA column as fileUri.
		screen.findViewById(R.id.uploadButton).performClick();
		idle();
		Intent upload = shadowOf(screen).getNextStartedActivity();
		assertEquals("pelmero.evrevia.Upload", upload.getComponent().getClassName());
		ContentValues row = Host.MediaStoreProvider.rows.values().iterator().next();
		assertEquals(row.getAsString(MediaStore.Images.Media.DATA), upload.getStringExtra("fileUri"));
	}

	@Test
	public void purchaseChecksTheStoreAndOnlyABoughtPackUnlocks() {
		ResultImageView screen = start();
		// Without the store package the dialog reports it missing. Version code 4002303 is
		// reported too low, and 4002304 gets past that check to billing not supported.
		assertEquals(app.getString(R.string.market_not_installed_message), buy(screen, 14));
		store(4002303);
		assertEquals(app.getString(R.string.market_version_too_low_message), buy(screen, 14));
		store(4002304);
		assertEquals(app.getString(R.string.billing_not_supported_message), buy(screen, 14));
		assertEquals(View.VISIBLE, lock(screen, 14).getVisibility());

		// Buying shiny_filter unlocks effect 14 but not effect 9, so a pack unlocks only its own
		// effects. Tapping 14 then applies Bright and opens no buy box.
		EffectManager.boughtPack(screen, "shiny_filter");
		screen.updateEffectLockIcons();
		assertEquals(View.INVISIBLE, lock(screen, 14).getVisibility());
		assertEquals(View.VISIBLE, lock(screen, 9).getVisibility());
		tap(screen, 14);
		assertEquals("Bright", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.iab_box).getVisibility());
	}

	@Test
	public void boughtLayoutPackUnlocksOnTheCameraScreen() {
		CameraView camera = Robolectric.buildActivity(CameraView.class).setup().get();
		ViewGroup row = (ViewGroup) ((ViewGroup) camera.findViewById(R.id.mode_setting_container)).getChildAt(2);
		View grid4x2 = row.getChildAt(0); // mode 6, in the action_frames pack
		assertEquals(View.VISIBLE, grid4x2.findViewById(R.id.lock).getVisibility());
		grid4x2.performClick();
		// The buy box opened by the locked mode shows a pack image; with no store installed,
		// tapping it gives the not-installed dialog.
		camera.findViewById(R.id.pack_img).performClick();
		assertEquals(app.getString(R.string.market_not_installed_message), message());
		EffectManager.boughtPack(camera, "action_frames");
		camera.updateLayoutLockIcons();
		assertEquals(View.INVISIBLE, grid4x2.findViewById(R.id.lock).getVisibility());
		grid4x2.performClick();
		// Once unlocked, the mode is saved as 6.
		assertEquals(6, new PreferencesWrapper(app).getImageMode());
	}

	private ResultImageView start() {
		File cache = app.getCacheDir();
		Intent intent = new Intent(app, ResultImageView.class);
		intent.putExtra("oriUri", Uri.fromFile(grey(new File(cache, "t.jpg"), 640, 480)).toString());
		intent.putExtra("thumbUri", Uri.fromFile(grey(new File(cache, "t_thumb.jpg"), 160, 120)).toString());
		intent.putExtra("title", "t");
		intent.putExtra("orientation", 0);
		ResultImageView screen = Robolectric.buildActivity(ResultImageView.class, intent).setup().get();
		idle();
		return screen;
	}

	private static File grey(File file, int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A solid grey at quality 95 stays near grey after decoding, so any tint comes from the
		// effect.
		bmp.eraseColor(Color.GRAY);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return file;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(Activity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static View item(Activity screen, int effect) {
		return ((ViewGroup) screen.findViewById(R.id.effect_choicer_container)).getChildAt(effect);
	}

	private static View lock(Activity screen, int effect) {
		return item(screen, effect).findViewById(R.id.lock);
	}

	private static void tap(Activity screen, int effect) {
		item(screen, effect).findViewById(R.id.thumb).performClick();
		idle();
	}

	private static Bitmap thumb(Activity screen, int effect) {
		return ((BitmapDrawable) ((ImageView) item(screen, effect).findViewById(R.id.thumb)).getDrawable()).getBitmap();
	}

	private static Bitmap canvas(Activity screen) {
		return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.canvas)).getDrawable()).getBitmap();
	}

	/** A grid cell's centre, away from the vignette's dark edges. */
	private static int center(Bitmap bmp) {
		return bmp.getPixel(bmp.getWidth() / 4, bmp.getHeight() / 4);
	}

	private static boolean brownish(int color) {
		// More than 20 above blue counts as brownish; the grey JPEG keeps its channels nearly
		// equal, so it does not.
		return Color.red(color) > Color.blue(color) + 20;
	}

	private static ContentValues save(Activity screen) {
		screen.findViewById(R.id.saveButton).performClick();
		idle();
		// Each save must leave exactly one row, so the first value is the row just written.
		assertEquals(1, Host.MediaStoreProvider.rows.size());
		return Host.MediaStoreProvider.rows.values().iterator().next();
	}

	private void store(int versionCode) {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.versionCode = versionCode;
		// Registers a store package with only a name and version code in the shadow package
		// manager.
		shadowOf(app.getPackageManager()).installPackage(store);
	}

	/** Taps a locked effect and the pack in its buy box; returns the dialog's message. */
	private static String buy(Activity screen, int effect) {
		tap(screen, effect);
		screen.findViewById(R.id.pack_img).performClick();
		return message();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
