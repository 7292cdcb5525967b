package pelmero.evrevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pelmero.evrevia.model.EvreviaPhoto;

/** E6: like and unlike on the single photo screen change the count on the server and on screen. */
@RunWith(RobolectricTestRunner.class)
public class ViewSinglePhotoTest {
	@Rule
	public ServerFixture server = new ServerFixture();

	private final EvreviaApplication app = (EvreviaApplication) RuntimeEnvironment.getApplication();

	@Test
	public void likeAndUnlikeChangeTheCount() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		NetworkUtil.register("ann", "ann@example.com", "secret", app);
		NetworkUtil.upload(ServerFixture.image(200, 150).getPath(), "tree", NetworkUtil.getCredential(app), 0, app);
		app.setCurrentPhoto(featured());
		ViewSinglePhoto screen = Robolectric.buildActivity(ViewSinglePhoto.class).setup().get();
		TextView count = screen.findViewById(R.id.like_count);

		screen.findViewById(R.id.like_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", count.getText().toString());
		assertEquals(1, featured().getLikesCount());

		screen.findViewById(R.id.unlike_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", count.getText().toString());
		assertEquals(0, featured().getLikesCount());
	}

	private EvreviaPhoto featured() {
		return NetworkUtil.parsePhotoList(NetworkUtil.listFeaturedPhotos(app, null, 32)).get(0);
	}
}
