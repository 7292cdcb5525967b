/*
 * Tests the upload screen's thumbnail, its share checkboxes and the page that links a service,
 * plus the Info tab's pick-and-upload flow. A WebView shadow stores HTTP logins so the screen's
 * WebViewClient can answer an auth request. The test then replays the linking page's request
 * itself, as the browser would.
 */
package pelmero.evrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import pelmero.Host;
import pelmero.evrevia.model.EvreviaUser;

/** E7 upload screen and its link pages, E5 the Info tab and its upload button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UploadScreenTest.AuthWebView.class)
public class UploadScreenTest {
	/** Robolectric's WebView keeps no HTTP logins; this one keeps them per host and realm, as a phone's does. */
	@Implements(WebView.class)
	public static class AuthWebView extends ShadowWebView {
		/**
		 * Keyed by host and realm joined with a space, so each pair holds one username and
		 * password.
		 */
		private final Map<String, String[]> logins = new HashMap<>();

		@Implementation
		protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
			logins.put(host + " " + realm, new String[] {username, password});
		}

		@Implementation
		protected String[] getHttpAuthUsernamePassword(String host, String realm) {
			// An unknown host and realm pair gives null.
			return logins.get(host + " " + realm);
		}
	}

	@Rule
	public ServerFixture server = new ServerFixture();

	private final EvreviaApplication app = (EvreviaApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every test starts from a registered, logged-in user.
		NetworkUtil.register("ann", "ann@example.com", "secret", app);
	}

	@Test
	public void uploadScreenShowsThumbAndLinkedServicesAndLinksOneThroughItsPage() throws Exception {
		// facebook linked beforehand
		assertEquals(200, get("http://photos.example/oauth2s/facebook/new", "ann", "secret").getResponseCode());
		Intent intent = new Intent(app, Upload.class).putExtra("fileUri", ServerFixture.image(800, 600).getPath());
		Upload upload = Robolectric.buildActivity(Upload.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		BitmapDrawable thumb = (BitmapDrawable) ((ImageView) upload.findViewById(R.id.upload_thumb)).getDrawable();
		// The 800 by 600 image is shown as a thumbnail narrower than the original.
		assertTrue(thumb.getBitmap().getWidth() < 800);
		CheckBox facebook = upload.findViewById(R.id.upload_facebook), twitter = upload.findViewById(R.id.upload_twitter);
		// A linked service is shown and checked; one that is not linked stays invisible.
		assertTrue(facebook.getVisibility() == View.VISIBLE && facebook.isChecked());
		assertEquals(View.INVISIBLE, twitter.getVisibility());

		// the test plays the browser: the page asks for a login, which the client gives from the WebView
		upload.findViewById(R.id.config_twitter).performClick();
		WebView web = upload.findViewById(R.id.webview);
		// The configure button loads the linking page into the WebView; the test reads that URL
		// back.
		String page = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection asked = get(page, null, null);
		// Without credentials the page answers 401 with a challenge that names its realm.
		assertEquals(401, asked.getResponseCode());
		// Keeps only the quoted realm from the WWW-Authenticate header.
		String realm = asked.getHeaderField("WWW-Authenticate").replaceAll(".*realm=\"(.*)\"", "$1");
		String[] login = new String[2];
		// The handler records what the client passes to proceed, so the test can send those values
		// itself.
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				login[0] = username;
				login[1] = password;
			}
		};
		// The client answers the challenge through the handler, with the login it supplies for
		// this host and realm.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, new URL(page).getHost(), realm);
		// Replaying the page with the client's login succeeds, which links Twitter on the server.
		assertEquals(200, get(page, login[0], login[1]).getResponseCode());

		upload.findViewById(R.id.webview_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, upload.findViewById(R.id.webview_container).getVisibility());
		// Closing the web page hides it, and Twitter now shows as linked and checked.
		assertTrue(twitter.getVisibility() == View.VISIBLE && twitter.isChecked());
	}

	@Test
	public void infoTabShowsUserAndUploadsThePickedImage() throws Exception {
		// the server stand-in keeps no followings, bio or web, so the user is given as /me would send one
		app.setCurrentUser(new EvreviaUser(new JSONObject("{\"username\": \"ann\", \"followings_count\": 3, \"description\": \"trees\", \"web\": \"http://ann.example\"}")));
		ProfileInfoTab info = Robolectric.buildActivity(ProfileInfoTab.class).setup().get();
		assertEquals("3", text(info, R.id.profile_info_followings_count));
		assertEquals("trees", text(info, R.id.profile_info_bio));
		assertEquals("http://ann.example", text(info, R.id.profile_info_web));

		// The upload button asks for a pick from the external image store.
		info.findViewById(R.id.upload_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		Host.setUp();
		String path = ServerFixture.image(120, 90).getPath();
		// The row's DATA column maps the returned URI to the file path, which the tab passes on to
		// Upload.
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, path);
		Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// Delivers the picked URI as if the picker had returned OK.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Intent upload = shadowOf(info).getNextStartedActivity();
		assertEquals(Upload.class.getName(), upload.getComponent().getClassName());
		assertEquals(path, upload.getStringExtra("fileUri"));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A GET with Basic auth when a username is given. */
	private static HttpURLConnection get(String url, String username, String password) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (username != null)
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes()));
		return con;
	}
}
