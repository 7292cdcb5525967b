/*
 * Tests the splash screen, the profile tab and its sub-tabs, and the featured tab's menu and close
 * button against the photo server. AsyncTask work runs on the calling thread, so an idle of the
 * main looper delivers loaded results. Each tab activity is given its host as parent and current
 * activity before its lifecycle starts, so it can reach the host during create. Several tests
 * register and upload through NetworkUtil first, so the screens find data on the server.
 */
package pelmero.evrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pelmero.evrevia.model.EvreviaPhoto;

/**
 * E1 splash, E5 profile tab, E8 menu and close button, against the photo server stand-in.
 * Robolectric's TabHost starts no tab activities, so each test starts a tab's activity itself
 * under its host, as the host's tab would.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule
	public ServerFixture server = new ServerFixture();
	/**
	 * Set again before every test from the shared Robolectric application.
	 */
	private EvreviaApplication app;

	@Before
	public void setUp() {
		app = (EvreviaApplication) RuntimeEnvironment.getApplication();
		// Background work runs inline, so results wait only for the main looper to idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Parent and current activity are set before setup, because the tab's onCreate and onResume
	 * look to the host.
	 */
	private static <T extends Activity> T startTab(Class<T> tab, ActivityGroup host) {
		ActivityController<T> controller = Robolectric.buildActivity(tab);
		shadowOf(controller.get()).setParent(host);
		shadowOf(host).setCurrentActivity(controller.get());
		return controller.setup().get();
	}

	@Test
	public void splashOffersLoginUntilLoggedInThenMovesOn() {
		// Nobody is logged in yet, so the splash should offer login and register.
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
		SplashScreen splash = controller.get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.goto_login).getVisibility());
		splash.findViewById(R.id.goto_register).performClick();
		assertEquals(Register.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// back from the register screen, logged in
		controller.pause();
		// A successful register returns null.
		assertNull(NetworkUtil.register("ann", "ann@example.com", "secret", app));
		controller.resume();
		assertEquals(EvreviaMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The user is still logged in, so with closeAfterLogin the splash only finishes and starts
		// nothing.
		Intent intent = new Intent(app, SplashScreen.class).putExtra("closeAfterLogin", true);
		SplashScreen closing = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
		assertTrue(closing.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void profileTabShowsUserAndItsThreeTabs() throws Exception {
		NetworkUtil.register("bob", "bob@example.com", "secret", app);
		// The photo is uploaded before the profile is shown; the current user object from
		// registration still counts 0 photos.
		NetworkUtil.upload(ServerFixture.image(120, 90).getPath(), "", NetworkUtil.getCredential(app), 0, app);

		EvreviaMain main = Robolectric.buildActivity(EvreviaMain.class).create().get();
		ActivityController<ProfileTab> controller = Robolectric.buildActivity(ProfileTab.class);
		shadowOf(controller.get()).setParent(main);
		shadowOf(main).setCurrentActivity(controller.get());
		// created only: Robolectric's TabHost has no current tab view for onResume
		ProfileTab profile = controller.create().get();
		assertEquals("0", ((TextView) profile.findViewById(R.id.photos_count)).getText().toString());
		// the photos grid reloads the profile, so the header takes the new count
		startTab(ProfilePhotoTab.class, profile);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("bob", ((TextView) profile.findViewById(R.id.display_name)).getText().toString());
		assertEquals("@bob", ((TextView) profile.findViewById(R.id.username)).getText().toString());
		assertEquals("1", ((TextView) profile.findViewById(R.id.photos_count)).getText().toString());
		assertEquals("0", ((TextView) profile.findViewById(R.id.followers_count)).getText().toString());

		// Each sub-tab is matched by tag, against both its indicator label and the activity its
		// intent starts.
		String[] tags = {"photos", "likes", "info"}, labels = {"Photos", "Likes", "Info"};
		Class<?>[] screens = {ProfilePhotoTab.class, ProfileLikesTab.class, ProfileInfoTab.class};
		for (int i = 0; i < 3; i++) {
			TabHost.TabSpec spec = shadowOf(profile.getTabHost()).getSpecByTag(tags[i]);
			TextView label = shadowOf(spec).getIndicatorAsView().findViewById(R.id.tabText);
			assertEquals(labels[i], label.getText().toString());
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
	}

	@Test
	public void profileScrollPagesTheTabShownLast() throws Exception {
		NetworkUtil.register("dan", "dan@example.com", "secret", app);
		for (int i = 0; i < 33; i++)
			NetworkUtil.upload(ServerFixture.image(120, 90).getPath(), "", NetworkUtil.getCredential(app), 0, app);
		// A page size of 40 covers all 33 uploads, so every photo is liked and both lists hold 33
		// items.
		for (EvreviaPhoto photo : NetworkUtil.parsePhotoList(NetworkUtil.listUploadedPhotos(app, null, 40)))
			NetworkUtil.likePhoto(photo.getPid(), app);

		EvreviaMain main = Robolectric.buildActivity(EvreviaMain.class).create().get();
		ActivityController<ProfileTab> profileController = Robolectric.buildActivity(ProfileTab.class);
		shadowOf(profileController.get()).setParent(main);
		ProfileTab profile = profileController.create().get();
		// Photos, then Likes, then back to Photos
		ActivityController<ProfilePhotoTab> photosController = Robolectric.buildActivity(ProfilePhotoTab.class);
		ActivityController<ProfileLikesTab> likesController = Robolectric.buildActivity(ProfileLikesTab.class);
		shadowOf(photosController.get()).setParent(profile);
		shadowOf(likesController.get()).setParent(profile);
		// Both sub-tabs are set up and paused, then Photos is resumed, which makes it the one
		// shown last.
		photosController.setup().pause();
		likesController.setup().pause();
		photosController.resume();
		shadowOf(Looper.getMainLooper()).idle();
		GridView photoGrid = photosController.get().findViewById(R.id.gridview);
		GridView likeGrid = likesController.get().findViewById(R.id.gridview);
		// Each list shows a first page of 32 out of 33.
		assertEquals(32, photoGrid.getAdapter().getCount());
		assertEquals(32, likeGrid.getAdapter().getCount());

		// unlaid, the scroll view is at the end of its content
		profile.getScrollView().onScrollChanged(0, 0, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(33, photoGrid.getAdapter().getCount());
		// Only the tab shown last loads its next page; the likes grid stays at 32.
		assertEquals(32, likeGrid.getAdapter().getCount());
	}

	@Test
	public void menuReloadsAndLogsOutAndCloseSendsTaskBack() throws Exception {
		NetworkUtil.register("cat", "cat@example.com", "secret", app);
		EvreviaMain main = Robolectric.buildActivity(EvreviaMain.class).create().get();
		FeaturedTab featured = startTab(FeaturedTab.class, main);
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = featured.findViewById(R.id.gridview);
		// Nothing has been uploaded yet, so the first load is empty.
		assertEquals(0, grid.getAdapter().getCount());

		NetworkUtil.upload(ServerFixture.image(120, 90).getPath(), "", NetworkUtil.getCredential(app), 0, app);
		// A RoboMenu filled by the tab's own onCreateOptionsMenu supplies the reload and logout
		// items.
		Menu menu = new RoboMenu(featured);
		featured.onCreateOptionsMenu(menu);
		featured.onOptionsItemSelected(menu.findItem(R.id.reload));
		shadowOf(Looper.getMainLooper()).idle();
		// The reload picks up the photo uploaded after the first load.
		assertEquals(1, grid.getAdapter().getCount());

		main.findViewById(R.id.evrevia_close).performClick();
		// The close button moves the task to the back rather than finishing the main activity.
		assertTrue(shadowOf(main).isTaskMovedToBack());

		// Logout clears the login, starts the splash screen and finishes the tab.
		featured.onOptionsItemSelected(menu.findItem(R.id.logout));
		assertFalse(NetworkUtil.isLoggedIn(app));
		assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(featured.isFinishing());
	}
}
