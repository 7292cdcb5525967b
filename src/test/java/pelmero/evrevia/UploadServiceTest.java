/*
 * Starts UploadService on image intents and checks what reaches the server and the notification's
 * text. AsyncTask work runs inline, so an idle of the main looper completes an upload and its
 * notification. One test sends a second start command while the first task's end is still queued
 * on the main thread, then checks that both images are stored. It also checks that destroy
 * unregisters the service's receiver.
 */
package pelmero.evrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.List;

import pelmero.evrevia.model.EvreviaPhoto;
import pelmero.evrevia.upload.UploadService;

/** E7: uploads through UploadService; the notification tells the outcome. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
	@Rule
	public ServerFixture server = new ServerFixture();

	private final EvreviaApplication app = (EvreviaApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Uploads run on the calling thread; their completion waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		NetworkUtil.register("ann", "ann@example.com", "secret", app);
	}

	@Test
	public void uploadedPhotoShowsInUsersPhotos() throws IOException {
		// The notification reads the finish text, and the photo appears with the description from
		// the intent.
		assertEquals(app.getString(R.string.evrevia_upload_finish), upload(NetworkUtil.getCredential(app)));
		List<EvreviaPhoto> photos = NetworkUtil.parsePhotoList(NetworkUtil.listUploadedPhotos(app, null, 32));
		assertEquals(1, photos.size());
		assertEquals("at the beach", photos.get(0).getDescription());
	}

	@Test
	public void refusedCredentialShowsFailText() throws IOException {
		// With a Basic credential the server does not accept, the notification shows the fail
		// text.
		assertEquals(app.getString(R.string.evrevia_upload_fail), upload("Basic bm9ib2R5Om5vcGU="));
		// A refused upload leaves the user's photo list empty.
		assertEquals(0, NetworkUtil.parsePhotoList(NetworkUtil.listUploadedPhotos(app, null, 32)).size());
	}

	@Test
	public void uploadArrivingAsTheQueueEmptiesIsUploadedAndDestroyLetsGoOfTheReceiver() throws IOException {
		String credential = NetworkUtil.getCredential(app);
		// Start id 1 queues the first image; the second command below comes with start id 2.
		ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, intent(credential)).create().startCommand(0, 1);
		// the first task's loop has found its queue empty; its end has not reached the main thread
		service.get().onStartCommand(intent(credential), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// Both images are stored, so the second upload was not lost between the first task's loop
		// and its end.
		assertEquals(2, NetworkUtil.parsePhotoList(NetworkUtil.listUploadedPhotos(app, null, 32)).size());

		service.destroy();
		// No broadcast receiver is left registered on the application once the service is
		// destroyed.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	/**
	 * Each call writes a new 640 by 480 image and adds the description, credential and a share
	 * value of 0.
	 */
	private Intent intent(String credential) throws IOException {
		return new Intent(app, UploadService.class)
				.putExtra("fileUri", ServerFixture.image(640, 480).getPath())
				.putExtra("description", "at the beach")
				.putExtra("credential", credential)
				.putExtra("additionShare", 0);
	}

	/** Starts the service on one image and returns the notification's text once it is done. */
	private String upload(String credential) throws IOException {
		Robolectric.buildService(UploadService.class, intent(credential)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		FrameLayout parent = new FrameLayout(app);
		// The notification's RemoteViews are inflated into a throwaway parent so the text view can
		// be read.
		TextView text = shadowOf(manager).getNotification(GlobalResources.UPLOADER_ID).contentView.apply(app, parent).findViewById(R.id.text);
		return text.getText().toString();
	}
}
