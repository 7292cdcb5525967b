package pelmero.evrevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import pelmero.evrevia.model.EvreviaPhoto;

/** E9: downloadImage saves an image and refuses what is not one. */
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
		EvreviaPhoto photo = NetworkUtil.parsePhotoList(NetworkUtil.listFeaturedPhotos(app, null, 32)).get(0);
		String dir = folder.getRoot().getPath();

		String saved = GlobalResources.downloadImage(photo.getUrl(), "", dir, false, app);
		assertEquals("success: Image path = " + dir + "/p1", saved);
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(dir, "p1").toPath()));

		assertEquals("fail: File is not an image",
				GlobalResources.downloadImage(photo.getUrl() + "9", "missing.png", dir, false, app));
		assertFalse(new File(dir, "missing.png").exists());
	}
}
