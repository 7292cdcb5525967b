/*
 * Runs the app's entry points under Robolectric while a stub photo server is up. It opens the
 * launcher activity, then the main activity it imports, or whatever activity that one starts. For
 * each screen it prints the visible views that have an id or text, and renders the window to a PNG
 * under target. The server is stopped in finally, so a failing screen does not leave it running.
 */
package pelmero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import pelmero.evrevia.EvreviaMain;
import stubs.server.PhotoServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app under Robolectric: the launcher activity, then EvreviaMain; prints and saves each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		PhotoServer server = new PhotoServer();
		server.start();
		try {
			Host.setUp();
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// The launcher class comes from the manifest's launch intent, so it is resolved by
			// name, not hard-coded.
			show("launcher", Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get());
			// logged out, EvreviaMain hands on to the splash screen and finishes
			Activity main = Robolectric.buildActivity(EvreviaMain.class).create().get();
			Intent next = shadowOf(main).getNextStartedActivity();
			// Only create is run on the main activity. If it started another activity, that one is
			// set up and shown; otherwise the main activity itself is.
			show("evrevia", next == null ? main : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
		} finally {
			server.stop();
		}
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getClass().getName());
		print(root, "  ");
		// An exact 800x480 measure and layout gives the decor view a known size, matching the
		// bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 800, 480);
		Bitmap picture = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(picture));
		// The relative path resolves against the working directory, so the target folder must
		// exist or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved target/screen-" + name + ".png");
	}

	private static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A view without a positive id and without text prints nothing itself, but its children
		// are still walked one indent deeper.
		String id = view.getId() > 0 ? idName(view) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	private static String idName(View view) {
		try {
			// An id with no resource entry makes the lookup throw a RuntimeException; the view is
			// then printed without an id.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}
}
