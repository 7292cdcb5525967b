/*
 * Drives the featured tab against the local photo server and checks its paging, reload, tap and
 * one-day cache. The test seeds 33 photos, then walks one activity through its first page, the
 * next page, a reload and a tap. A second activity opened afterwards shows whether the first page
 * came from the cache. Each check follows an idle of the main looper, because loaded results reach
 * the grid only when posted there.
 */
package pelmero.evrevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/** E4: the featured grid shows 32 photos a page, loads the next page at its end, reloads, opens a tapped photo and keeps its first page for a day. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedTabTest {
	@Rule
	public ServerFixture server = new ServerFixture();

	@Test
	public void showsOnePageThenNextPageAtTheEnd() throws Exception {
		EvreviaApplication app = (EvreviaApplication) RuntimeEnvironment.getApplication();
		// AsyncTask work now runs on the calling thread, so only its posted results wait for the
		// main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		NetworkUtil.register("ann", "ann@example.com", "secret", app);
		File image = ServerFixture.image(120, 90);
		// Thirty-three photos are one more than a page of 32, so the second page holds exactly
		// one.
		for (int i = 0; i < 33; i++)
			NetworkUtil.upload(image.getPath(), "photo " + i, NetworkUtil.getCredential(app), 0, app);

		FeaturedTab tab = Robolectric.buildActivity(FeaturedTab.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = tab.findViewById(R.id.gridview);
		assertEquals(32, grid.getAdapter().getCount());

		// Asking the adapter for position 31, the last of the first page, is what starts the load
		// of the next page.
		grid.getAdapter().getView(31, null, grid);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(33, grid.getAdapter().getCount());

		// a reload's first page replaces the list on the main thread, where the grid reads it
		shadowOf(tab).clickMenuItem(R.id.reload);
		// Before the looper idles, the grid still shows the 33 rows of the old list.
		assertEquals(33, grid.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(32, grid.getAdapter().getCount());

		// a tap opens that photo
		grid.performItemClick(null, 5, 0);
		assertEquals(ViewSinglePhoto.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		// The list is newest first: photo 32 at position 0, so position 5 holds photo 32 − 5 = 27.
		assertEquals("photo 27", app.getCurrentPhoto().getDescription());

		// opened again within the day, the grid shows the cached first page, not a newer photo
		NetworkUtil.upload(image.getPath(), "photo 33", NetworkUtil.getCredential(app), 0, app);
		FeaturedTab again = Robolectric.buildActivity(FeaturedTab.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PhotoListAdapter cached = (PhotoListAdapter) ((GridView) again.findViewById(R.id.gridview)).getAdapter();
		assertEquals(32, cached.getCount());
		// Photo 33 was uploaded after the first load, so a first row of photo 32 shows the page
		// came from the cache.
		assertEquals("photo 32", cached.getList().get(0).getDescription());
	}
}
