/*
 * Drives the single photo screen against the server that the ServerFixture rule provides. The test
 * registers a user, uploads one image, and hands the newest featured photo to the screen through
 * the application object. It then clicks like and unlike and checks the count both on screen and
 * in a fresh listing from the server. A second screen, built after the like, is used to check that
 * the liker's picture is shown.
 */
package pelmero.evrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pelmero.evrevia.model.EvreviaPhoto;

/** E6: the single photo screen shows the photo's details; like and unlike change the count on the server and on screen. */
@RunWith(RobolectricTestRunner.class)
public class ViewSinglePhotoTest {
	@Rule
	public ServerFixture server = new ServerFixture();

	private final EvreviaApplication app = (EvreviaApplication) RuntimeEnvironment.getApplication();

	@Test
	public void likeAndUnlikeChangeTheCount() throws Exception {
		// Background work of AsyncTasks runs inline on the calling thread. Their results still
		// reach the UI only through the main looper, which is why each click below is followed by
		// idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		NetworkUtil.register("ann", "ann@example.com", "secret", app);
		NetworkUtil.upload(ServerFixture.image(200, 150).getPath(), "tree", NetworkUtil.getCredential(app), 0, app);
		// featured() fetches the list anew, so the photo handed to the screen carries the server's
		// current like count, which is zero at this point.
		app.setCurrentPhoto(featured());
		ViewSinglePhoto screen = Robolectric.buildActivity(ViewSinglePhoto.class).setup().get();
		TextView count = screen.findViewById(R.id.like_count);
		assertEquals("tree", text(screen, R.id.description));
		assertEquals("ann", text(screen, R.id.profile_displayname));
		// This passes only because the upload is less than a minute old, since FuzzyDateFormatter
		// reports anything younger than a minute as "just now".
		assertEquals("just now", text(screen, R.id.upload_timestamp));

		screen.findViewById(R.id.like_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", count.getText().toString());
		// The photo is read back from the server, so the like must have been stored there and not
		// only drawn on screen.
		assertEquals(1, featured().getLikesCount());
		// opened again, the screen shows the liker's picture
		app.setCurrentPhoto(featured());
		ViewGroup likers = Robolectric.buildActivity(ViewSinglePhoto.class).setup().get().findViewById(R.id.liked_users_container);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, likers.getChildCount());
		// The first child must be an ImageView holding a decoded bitmap, which shows that the
		// liker's picture was actually loaded.
		assertNotNull(((BitmapDrawable) ((ImageView) likers.getChildAt(0)).getDrawable()).getBitmap());

		// The unlike goes through the first screen, whose count view was captured before the
		// second screen was built.
		screen.findViewById(R.id.unlike_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", count.getText().toString());
		assertEquals(0, featured().getLikesCount());
	}

	private static String text(ViewSinglePhoto screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private EvreviaPhoto featured() {
		// Only one photo has been uploaded, so element 0 of the featured list is that photo.
		return NetworkUtil.parsePhotoList(NetworkUtil.listFeaturedPhotos(app, null, 32)).get(0);
	}
}
