/*
 * Tests GlobalResources.downloadImage against the photo server and against a raw socket that cuts
 * a reply short. The first test checks that a real upload comes back byte for byte and that a URL
 * with no image behind it returns fail text and leaves no file. The second test needs a chunked
 * reply that stops midway, so it serves one by hand on a free port.
 */
package pelmero.evrevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import pelmero.evrevia.model.EvreviaPhoto;

/** E9: downloadImage saves an image, refuses what is not one and keeps no part of a cut download. */
@RunWith(RobolectricTestRunner.class)
public class GlobalResourcesTest {
	@Rule
	public ServerFixture server = new ServerFixture();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savesAnImageAndRefusesANonImage() throws Exception {
		EvreviaApplication app = (EvreviaApplication) RuntimeEnvironment.getApplication();
		NetworkUtil.register("ann", "ann@example.com", "secret", app);
		File image = ServerFixture.image(80, 60);
		NetworkUtil.upload(image.getPath(), "", NetworkUtil.getCredential(app), 0, app);
		// With no cursor and a page size of 32, the single upload is the first and only entry.
		EvreviaPhoto photo = NetworkUtil.parsePhotoList(NetworkUtil.listFeaturedPhotos(app, null, 32)).get(0);
		String dir = folder.getRoot().getPath();

		// With an empty file name, the file is saved as p1 in the given folder, and the returned
		// message carries that full path.
		String saved = GlobalResources.downloadImage(photo.getUrl(), "", dir, false, app);
		assertEquals("success: Image path = " + dir + "/p1", saved);
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(dir, "p1").toPath()));

		// A URL with 9 appended names no uploaded image, so the call returns fail text instead of
		// throwing, and it writes nothing under the name it was given.
		assertEquals("fail: File is not an image",
				GlobalResources.downloadImage(photo.getUrl() + "9", "missing.png", dir, false, app));
		assertFalse(new File(dir, "missing.png").exists());
	}

	@Test
	public void downloadCutShortThrowsAndLeavesNoFile() throws Exception {
		// Port 0 lets the system choose a free port, which the test reads back when it builds the
		// URL.
		try (ServerSocket socket = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket client = socket.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// Reads the request headers up to the blank line that ends them, so the reply
					// goes out only after the full request.
					while (!request.readLine().isEmpty()) {
					}
					// a chunk of 1024 bytes announced, 100 sent, then the connection drops
					client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\n"
							+ "Transfer-Encoding: chunked\r\n\r\n400\r\n" + "x".repeat(100)).getBytes());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}).start();
			String dir = folder.getRoot().getPath();
			// A cut transfer must throw an IOException rather than return fail text like the
			// non-image case does.
			assertThrows(IOException.class, () -> GlobalResources.downloadImage(
					"http://localhost:" + socket.getLocalPort() + "/p1", "", dir, false, RuntimeEnvironment.getApplication()));
			// The file that the partial body started must be removed when the download fails.
			assertFalse(new File(dir, "p1").exists());
		}
	}
}
