/*
 * Drives the camera screen end to end under Robolectric. Each test opens the app through its
 * launch intent and fakes the creation of the preview surface. The camera is steered through the
 * Device shadow, which answers takePicture with a JPEG and feeds a preview frame of a chosen
 * colour to the screen's pending one-shot callback. Settings are written through
 * PreferencesWrapper before open, so the screen reads them as it starts. Results are checked in
 * the intent that starts ResultImageView and in the picture written to the cache directory, with
 * AsyncTasks run inline so processing ends before the main looper is idled.
 */
package pelmero.actionsnap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import com.evrevia.actioncam.base.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import pelmero.Host;
import pelmero.actionsnap.base.About;
import pelmero.actionsnap.base.GestureCamApplication;
import pelmero.actionsnap.base.Preferences;
import pelmero.actionsnap.base.PreviewContainer;
import pelmero.actionsnap.base.model.PreferencesWrapper;
import pelmero.actionsnap.free.CameraView;
import pelmero.actionsnap.free.ResultImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen's jobs (issue 3), run from the launcher with the host playing the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraViewTest.Device.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraViewTest {
	/**
	 * Four distinct colours, so each cell or band of a composed picture can be matched to the
	 * frame that produced it, in capture order.
	 */
	private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

	private final GestureCamApplication app = (GestureCamApplication) RuntimeEnvironment.getApplication();
	private final PreferencesWrapper pref = new PreferencesWrapper(app);

	@Before
	public void setUp() {
		Host.setUp();
		// broken is static and would outlive a test, so it is reset each time. Tasks run on the
		// calling thread, so background work finishes before the looper is idled.
		Device.broken = false;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The phone's camera: one-shot frames, zoom, and a real JPEG from takePicture. */
	@Implements(Camera.class)
	public static class Device extends ShadowCamera {
		/**
		 * The latest opened camera, kept static so tests can reach it; switching cameras replaces
		 * it.
		 */
		static Camera camera;
		static boolean broken;
		@RealObject Camera self;
		/**
		 * Only the latest request is kept; frame consumes and clears it, so one frame answers at
		 * most one request.
		 */
		private Camera.PreviewCallback oneShot;

		@Implementation
		protected static Camera open(int id) {
			if (broken) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			// The zoom keys are written into the camera's own parameters, so the screen sees zoom
			// support with a maximum of 4.
			camera = ShadowCamera.open(id);
			Camera.Parameters p = camera.getParameters();
			p.set("zoom-supported", "true");
			p.set("max-zoom", 4);
			camera.setParameters(p);
			return camera;
		}

		@Implementation
		protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
			oneShot = cb;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback post, Camera.PictureCallback jpeg) {
			Camera.Size size = self.getParameters().getPictureSize();
			// The JPEG has the configured picture size and is solid blue. Only the jpeg callback
			// is called; the shutter, raw and postview callbacks are not.
			Bitmap bm = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			bm.eraseColor(Color.BLUE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
			jpeg.onPictureTaken(out.toByteArray(), self);
		}

		/** A preview frame of one colour (NV21, 640x480) reaches the pending one-shot callback. */
		static boolean frame(int rgb) {
			Device d = Shadow.extract(camera);
			Camera.PreviewCallback cb = d.oneShot;
			d.oneShot = null;
			int r = Color.red(rgb), g = Color.green(rgb), b = Color.blue(rgb);
			// NV21 is a full Y plane of 640*480 = 307200 bytes followed by interleaved chroma at
			// quarter resolution, 460800 bytes in all.
			byte[] nv21 = new byte[640 * 480 * 3 / 2];
			// BT.601 studio-range luma: for pure red, 16 + 66*255/256 = 16 + 65 = 81.
			Arrays.fill(nv21, 0, 640 * 480, (byte) (16 + (66 * r + 129 * g + 25 * b) / 256));
			for (int i = 640 * 480; i < nv21.length; i += 2) {
				// Each pair holds V then U. For red, V = 128 + 28560/256 = 239 and U = 128 +
				// (-9690)/256 = 128 - 37 = 91, since integer division truncates toward zero.
				nv21[i] = (byte) (128 + (112 * r - 94 * g - 18 * b) / 256);
				nv21[i + 1] = (byte) (128 + (-38 * r - 74 * g + 112 * b) / 256);
			}
			if (cb != null) {
				cb.onPreviewFrame(nv21, camera);
			}
			// Returns whether a request was pending, so tests can assert that the screen had, or
			// had not yet, asked for a frame.
			return cb != null;
		}
	}

	private Activity open() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity a = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// the system creates the preview's surface
		for (SurfaceHolder.Callback cb : surface(a).getCallbacks()) {
			cb.surfaceCreated(surface(a));
		}
		return a;
	}

	private static ShadowSurfaceView.FakeSurfaceHolder surface(Activity a) {
		// The preview's SurfaceView shadow holds a fake holder; the camera must have been given
		// this same holder as its preview display.
		return ((ShadowSurfaceView) Shadow.extract(preview(a).getPreview())).getFakeSurfaceHolder();
	}

	private static PreviewContainer preview(Activity a) {
		return a.findViewById(R.id.preview);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Width:height of the frame the overlay draws: the part of its middle row and column left unshaded. */
	private static float frameRatio(Activity a) {
		// Child 1 of the preview container is taken as the overlay.
		View overlay = preview(a).getChildAt(1);
		Bitmap bm = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bm));
		int w = 0, h = 0;
		for (int x = 0; x < bm.getWidth(); x++) {
			// A pixel with alpha exactly 102 counts as shade, and any other pixel widens the
			// frame. A 320x240 overlay with a centred square frame counts 240 both ways, so the
			// ratio is 1.
			w += Color.alpha(bm.getPixel(x, bm.getHeight() / 2)) == 102 ? 0 : 1;
		}
		for (int y = 0; y < bm.getHeight(); y++) {
			h += Color.alpha(bm.getPixel(bm.getWidth() / 2, y)) == 102 ? 0 : 1;
		}
		return w / (float) h;
	}

	/** The processed picture: the result screen is started with it, its title and thumbnail, written to the cache dir. */
	private Bitmap result(Activity a) {
		return result(a, 0);
	}

	private Bitmap result(Activity a, int orientation) {
		// Idling runs the posted work that ends with the result screen being started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ResultImageView.class.getName(), next.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the comparison.
		assertEquals(orientation, next.getIntExtra("orientation", -1));
		File picture = new File(Uri.parse(next.getStringExtra("oriUri")).getPath());
		// The picture must sit directly in the cache dir, with a name that starts with the title.
		// A title_thumb.jpg must exist next to it, and thumbUri must point at that file.
		assertEquals(app.getCacheDir(), picture.getParentFile());
		assertTrue(picture.getName().startsWith(next.getStringExtra("title")));
		assertTrue(new File(app.getCacheDir(), next.getStringExtra("title") + "_thumb.jpg").exists());
		assertEquals(Uri.fromFile(new File(app.getCacheDir(), next.getStringExtra("title") + "_thumb.jpg")).toString(), next.getStringExtra("thumbUri"));
		return BitmapFactory.decodeFile(picture.getPath());
	}

	/** The picture's colour at (x, y), given as fractions of its size. */
	private static void assertColour(Bitmap bm, int rgb, float x, float y) {
		int p = bm.getPixel((int) (x * bm.getWidth()), (int) (y * bm.getHeight()));
		// Each channel may be off by 40, to absorb the YUV round trip and JPEG compression.
		assertEquals(Color.red(rgb), Color.red(p), 40);
		assertEquals(Color.green(rgb), Color.green(p), 40);
		assertEquals(Color.blue(rgb), Color.blue(p), 40);
	}

	@Test
	public void c1OpensWithPreviewOverlayAndIconsFromSettings() throws Exception {
		// These settings must show as the 3x3 icon, 1:1 ratio, manual timer and muted sound once
		// the screen opens.
		pref.setImageMode(2);
		pref.toggleSquareMode();
		pref.toggleSoundMode();
		pref.setTimeInterval(3);
		Activity a = open();
		// open alone must start the preview on the faked surface.
		assertTrue(shadowOf(Device.camera).isPreviewing());
		assertEquals(surface(a), shadowOf(Device.camera).getPreviewDisplay());
		assertEquals(1f, frameRatio(a), 0.02);
		assertEquals(R.drawable.mode_3x3, icon(a, R.id.modeButton));
		assertEquals("1:1", text(a, R.id.imageRatioText));
		assertEquals(R.drawable.timer_manuel_normal, icon(a, R.id.timerButton));
		assertEquals(R.drawable.sound_toggle_off, icon(a, R.id.soundButton));

		// placed at an offset, the container lays the preview and overlay out in its own coordinates
		ViewGroup container = a.findViewById(R.id.preview);
		// Laid out at 320x240 from (10, 40), each child must still span (0, 0) to (320, 240),
		// relative to the container.
		container.layout(10, 40, 330, 280);
		for (int i = 0; i < 2; i++) {
			View child = container.getChildAt(i);
			assertEquals("0 0 320 240", child.getLeft() + " " + child.getTop() + " " + child.getRight() + " " + child.getBottom());
		}
	}

	@Test
	public void c2TimerShotTakesAFrameAtOnceThenOneEachCountdownAndMakesAGrid() throws Exception {
		Activity a = open();
		click(a, R.id.takePhotoButton);
		assertTrue(shown(a, R.id.timerModeButtons));
		for (int i = 0; i < 4; i++) {
			// In each round the screen asks for a frame at once. After 1000 ms it must not have
			// asked again and the progress bar must be near 50. After another 1100 ms, the next
			// frame is due.
			assertTrue(Device.frame(COLOURS[i]));
			if (i < 3) {
				idle(1000);
				assertFalse(Device.frame(Color.BLACK));
				assertEquals(50, ((ProgressBar) a.findViewById(R.id.progressBar)).getProgress(), 5);
				idle(1100);
			}
		}
		assertEquals("0.0", text(a, R.id.countDownText));
		Bitmap picture = result(a);
		// The frames fill a 2x2 grid row by row: red top left, green top right, blue bottom left,
		// white bottom right.
		assertColour(picture, COLOURS[0], 0.25f, 0.25f);
		assertColour(picture, COLOURS[1], 0.75f, 0.25f);
		assertColour(picture, COLOURS[2], 0.25f, 0.75f);
		assertColour(picture, COLOURS[3], 0.75f, 0.75f);
	}

	@Test
	public void c3ManualShotCountsCancelsAndMakesAStrip() throws Exception {
		pref.setImageMode(0);
		pref.setTimeInterval(3);
		Activity a = open();
		click(a, R.id.takePhotoButton);
		Device.frame(Color.BLACK);
		assertEquals("3/4", text(a, R.id.customModeCountDownText));
		// Cancelling after one frame must drop it: the app holds no images and no frame request is
		// left pending.
		click(a, R.id.customModeCancelButton);
		assertTrue(shown(a, R.id.basicButtons));
		assertFalse(shown(a, R.id.customModeButtons));
		assertEquals(0, app.getImages().size());
		assertFalse(Device.frame(Color.BLACK));

		click(a, R.id.takePhotoButton);
		for (int i = 0; i < 4; i++) {
			if (i > 0) {
				// The start click requests the first frame; every later frame needs the take-photo
				// button.
				click(a, R.id.customModeTakePhotoButton);
			}
			assertTrue(Device.frame(COLOURS[i]));
		}
		Bitmap picture = result(a);
		for (int i = 0; i < 4; i++) {
			// A 4x1 strip stacks the frames vertically, so frame i is checked at the middle of
			// band i, y = (2i+1)/8: 1/8, 3/8, 5/8 and 7/8.
			assertColour(picture, COLOURS[i], 0.5f, (2 * i + 1) / 8f);
		}
	}

	@Test
	public void c4SinglePhotoFocusesTakesAndSavesTheCamerasJpeg() throws Exception {
		pref.setImageMode(4);
		Activity a = open();
		// A long press starts autofocus; reporting success makes the screen take the picture, and
		// Device's blue JPEG becomes the result.
		preview(a).getPreview().performLongClick();
		shadowOf(Device.camera).invokeAutoFocusCallback(true, Device.camera);
		assertColour(result(a), Color.BLUE, 0.5f, 0.5f);
		// The preview must be running again after the shot.
		assertTrue(shadowOf(Device.camera).isPreviewing());
	}

	@Test
	public void c5ModePickerChangesFreeModesAndOffersLockedOnes() throws Exception {
		Activity a = open();
		click(a, R.id.modeButton);
		assertTrue(shown(a, R.id.mode_setting_overlay));
		ViewGroup rows = a.findViewById(R.id.mode_setting_container);
		// The picker has four rows and the first holds three modes. Row 0 item 0 has no lock
		// showing; row 2 item 0 does.
		assertEquals(4, rows.getChildCount());
		assertEquals(3, ((ViewGroup) rows.getChildAt(0)).getChildCount());
		View strip = ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
		View locked = ((ViewGroup) rows.getChildAt(2)).getChildAt(0);
		assertEquals(View.INVISIBLE, strip.findViewById(R.id.lock).getVisibility());
		assertEquals(View.VISIBLE, locked.findViewById(R.id.lock).getVisibility());

		strip.performClick();
		assertEquals("Strip 4x1", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.mode_4x1, icon(a, R.id.modeButton));
		// Picking the strip must also reshape the overlay frame to 3 wide per 1 tall.
		assertEquals(3f, frameRatio(a), 0.05);
		assertFalse(shown(a, R.id.mode_setting_overlay));

		locked.performClick();
		assertTrue(shown(a, R.id.iab_box));
		// A locked mode opens the purchase box and leaves mode 0 saved.
		assertEquals(0, pref.getImageMode());
	}

	@Test
	public void c6c7c8c9RatioFlashCameraAndZoom() throws Exception {
		Activity a = open();
		// Clicks cycle the ratio from 1:1 to 4:3, and the overlay frame follows each step.
		click(a, R.id.imageRatioText);
		assertEquals("1:1", text(a, R.id.imageRatioText));
		assertEquals(1f, frameRatio(a), 0.02);
		click(a, R.id.imageRatioText);
		assertEquals("4:3", text(a, R.id.imageRatioText));
		assertEquals(4 / 3f, frameRatio(a), 0.02);

		assertEquals(R.drawable.flash_disabled, icon(a, R.id.flashButton));
		// In the default mode the flash is disabled. The first click switches to mode 4 with flash
		// off; later clicks cycle auto, on, off, each written into the camera parameters.
		click(a, R.id.flashButton);
		assertEquals(4, pref.getImageMode());
		assertEquals(R.drawable.flash_off, icon(a, R.id.flashButton));
		String[] modes = {"auto", "on", "off"};
		int[] icons = {R.drawable.flash_auto, R.drawable.flash_on, R.drawable.flash_off};
		for (int i = 0; i < 3; i++) {
			click(a, R.id.flashButton);
			assertEquals(icons[i], icon(a, R.id.flashButton));
			assertEquals(modes[i], Device.camera.getParameters().getFlashMode());
		}

		Camera back = Device.camera;
		// Switching releases the back camera and opens id 1, which Host set up as front-facing;
		// Device.camera now holds the new camera.
		click(a, R.id.switchCameraButton);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		assertTrue(shadowOf(Device.camera).isPreviewing());

		SeekBar zoom = a.findViewById(R.id.zoomSeekBar);
		assertEquals(4, zoom.getMax());
		// Setting the bar's progress must reach the camera's zoom parameter.
		zoom.setProgress(3);
		assertEquals(3, Device.camera.getParameters().getZoom());

		// a front-camera shot of an upright phone is turned upright
		preview(a).getPreview().performLongClick();
		shadowOf(Device.camera).invokeAutoFocusCallback(true, Device.camera);
		// The orientation extra must read 2, and the saved picture must be taller than wide.
		Bitmap picture = result(a, 2);
		assertTrue(picture.getHeight() > picture.getWidth());
	}

	@Test
	public void c10SettingsSoundIntervalAndTimerButton() throws Exception {
		Activity a = open();
		click(a, R.id.advancedSettingsButton);
		assertTrue(shown(a, R.id.setting));
		click(a, R.id.soundButton);
		assertEquals(R.drawable.sound_toggle_off, icon(a, R.id.soundButton));
		// Turning sound off must mute the system stream in AudioManager.
		assertTrue(((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_SYSTEM));
		((SeekBar) a.findViewById(R.id.timeIntervalSeekBar)).setProgress(1);
		assertEquals("6 sec", text(a, R.id.timeInterval));
		assertEquals(6000, pref.getTimeInterval());
		assertEquals(R.drawable.timer_06_normal, icon(a, R.id.timerButton));
		click(a, R.id.setting);
		assertFalse(shown(a, R.id.setting));

		// The timer button steps from 6 s to 10 s, then to manual, which is stored as -1.
		click(a, R.id.timerButton);
		assertEquals(R.drawable.timer_10_normal, icon(a, R.id.timerButton));
		click(a, R.id.timerButton);
		assertEquals(-1, pref.getTimeInterval());
		assertEquals(R.drawable.timer_manuel_normal, icon(a, R.id.timerButton));
	}

	@Test
	public void c11HelpMenuBarAndBackClosesOneOverlayAPress() throws Exception {
		Activity a = open();
		click(a, R.id.menuButton);
		assertTrue(shown(a, R.id.menuBar));
		click(a, R.id.menuButton);
		assertFalse(shown(a, R.id.menuBar));
		click(a, R.id.helpButton);
		assertTrue(shown(a, R.id.helpOverlay));
		click(a, R.id.helpCloseButton);
		assertFalse(shown(a, R.id.helpOverlay));

		click(a, R.id.helpButton);
		click(a, R.id.modeButton);
		click(a, R.id.advancedSettingsButton);
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.mode_setting_container)).getChildAt(3)).getChildAt(0).performClick();
		// Back must close them newest first, one per press, each time reporting the key as
		// handled.
		for (int id : new int[] {R.id.iab_box, R.id.setting, R.id.mode_setting_overlay, R.id.helpOverlay}) {
			assertTrue(shown(a, id));
			assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertFalse(shown(a, id));
		}
	}

	@Test
	public void c12MenuTargetsOpenAndGalleryWithoutAppToasts() throws Exception {
		Activity a = open();
		click(a, R.id.evreviaButton);
		assertEquals("pelmero.evrevia.EvreviaMain", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.actionsnap_pro);
		assertEquals(a.getString(R.string.pro_market_uri), shadowOf(a).getNextStartedActivity().getDataString());
		click(a, R.id.aboutButton);
		assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.camRollButton);
		// The gallery opens on the internal images collection.
		assertEquals("content://media/internal/images/media", shadowOf(a).getNextStartedActivity().getDataString());

		// With checkActivities on, starting an activity that nothing handles fails, and the screen
		// must answer with the error toast.
		shadowOf(app).checkActivities(true);
		click(a, R.id.camRollButton);
		assertEquals(a.getString(R.string.error_open_gallery), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void c13PreferencesAndAbout() throws Exception {
		String[] keys = {"evrevia", "about", "market"};
		String[] targets = {"pelmero.evrevia.EvreviaMain", About.class.getName(), "market://details?id=com.evrevia.actioncam"};
		// Each key gets a fresh Preferences screen, because a click finishes it. The first two
		// keys start activities and the third opens a market URI.
		for (int i = 0; i < 3; i++) {
			PreferenceActivity p = Robolectric.buildActivity(Preferences.class).setup().get();
			p.findPreference(keys[i]).getOnPreferenceClickListener().onPreferenceClick(p.findPreference(keys[i]));
			Intent next = shadowOf(p).getNextStartedActivity();
			assertEquals(targets[i], i < 2 ? next.getComponent().getClassName() : next.getDataString());
			assertTrue(p.isFinishing());
		}

		Activity about = Robolectric.buildActivity(About.class).setup().get();
		// The About web view must have been loaded with data that contains the changeset text.
		assertTrue(shadowOf((WebView) about.findViewById(R.id.changset)).getLastLoadDataWithBaseURL().data.contains(about.getString(R.string.changeset_archive)));
		click(about, R.id.homepage);
		assertEquals(about.getString(R.string.about_page_url), shadowOf(about).getNextStartedActivity().getDataString());
		click(about, R.id.layout);
		assertTrue(about.isFinishing());
	}

	@Test
	public void c19CameraButtonIsTakenOnlyWhileTheScreenShows() throws Exception {
		ActivityController<CameraView> screen = Robolectric.buildActivity(CameraView.class).setup();
		final int[] reached = {0};
		IntentFilter filter = new IntentFilter("android.intent.action.CAMERA_BUTTON");
		// Priority -1 puts this receiver after receivers at default priority, so it is reached
		// only if no earlier receiver aborts the ordered broadcast.
		filter.setPriority(-1);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				reached[0]++;
			}
		}, filter);
		app.sendOrderedBroadcast(new Intent("android.intent.action.CAMERA_BUTTON"), null);
		shadowOf(Looper.getMainLooper()).idle();
		// While the camera screen is resumed, the button broadcast never reaches the receiver.
		assertEquals(0, reached[0]);
		// a cancelled shot resets the screen; leaving it lets the button go on
		click(screen.get(), R.id.cancelButton);
		screen.pause();
		app.sendOrderedBroadcast(new Intent("android.intent.action.CAMERA_BUTTON"), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, reached[0]);
	}

	@Test
	public void cameraThatFailsToOpenShowsTheErrorDialog() throws Exception {
		// Device.open now throws, so the screen must show camera_error and finish once the
		// dialog's positive button is pressed.
		Device.broken = true;
		Activity a = open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.camera_error), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets work posted by the button handler run before the finishing check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
