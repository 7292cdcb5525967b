/*
 * Drives the Login and Register screens through their widgets and checks login state and toasts
 * afterwards. These tests do not override the AsyncTask executor, so submit polls with real sleeps
 * while idling the main looper until the screen has finished.
 */
package pelmero.evrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** E2 login and E3 register, through their screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
	@Rule
	public ServerFixture server = new ServerFixture();

	/**
	 * The shared Robolectric application holds the login state that each assertion reads.
	 */
	private final EvreviaApplication app = (EvreviaApplication) RuntimeEnvironment.getApplication();

	@Test
	public void loginWithRightPasswordOnlyAndToastsFailure() throws Exception {
		NetworkUtil.register("ann", "ann@example.com", "secret", app);
		// Registering logs the user in, so logging out first lets the login screen be tested from
		// a logged-out state.
		app.logout();

		submit(Login.class, R.id.login_button, "ann", null, "wrong");
		assertFalse(NetworkUtil.isLoggedIn(app));
		assertEquals(app.getString(R.string.evrevia_login_fail), ShadowToast.getTextOfLatestToast());

		submit(Login.class, R.id.login_button, "ann", null, "secret");
		assertTrue(NetworkUtil.isLoggedIn(app));
		assertEquals("ann", app.getCurrentUser().getUserName());
	}

	@Test
	public void registerLogsInNewNameAndToastsTakenName() throws Exception {
		submit(Register.class, R.id.register_button, "bob", "bob@example.com", "secret");
		assertTrue(NetworkUtil.isLoggedIn(app));
		assertEquals("bob", app.getCurrentUser().getUserName());
		app.logout();

		// Same username with a new email and password: the server refuses it by name, and the
		// refusal text comes back as a toast.
		submit(Register.class, R.id.register_button, "bob", "bob2@example.com", "other");
		assertFalse(NetworkUtil.isLoggedIn(app));
		assertEquals("The username bob is already taken", ShadowToast.getTextOfLatestToast());
	}

	/** Fills the form, presses the button and waits until the screen closes, its progress dialog is gone, and it is logged in or has toasted. */
	private void submit(Class<? extends Activity> screen, int button, String username, String email, String password)
			throws InterruptedException {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		((EditText) activity.findViewById(R.id.username_field)).setText(username);
		// Login has no email field, so passing null skips it.
		if (email != null)
			((EditText) activity.findViewById(R.id.email_field)).setText(email);
		((EditText) activity.findViewById(R.id.password_field)).setText(password);
		// The toast count is taken before the click, so that only a toast raised by this
		// submission ends the wait.
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(button).performClick();
		// Polls at most 500 times with 10 ms sleeps, about five seconds. The loop stops once the
		// activity is finishing, its latest dialog is closed, and the user is either logged in or
		// a new toast has appeared.
		for (int i = 0; i < 500 && !(activity.isFinishing() && !ShadowDialog.getLatestDialog().isShowing() && (NetworkUtil.isLoggedIn(app) || ShadowToast.shownToastCount() > toasts)); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
