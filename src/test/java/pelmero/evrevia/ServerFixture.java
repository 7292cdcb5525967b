/*
 * Starts the photo server before each test and stops it after, as a JUnit rule. It also writes
 * image files that tests upload.
 */
package pelmero.evrevia;

import org.junit.rules.ExternalResource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import stubs.server.PhotoServer;

/** Runs the photo server stand-in around each test; makes image files to upload. */
class ServerFixture extends ExternalResource {
	private final PhotoServer server = new PhotoServer();

	@Override
	protected void before() throws IOException {
		server.start();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/**
	 * Writes an all-black RGB PNG of the given size to a temp file that is deleted when the JVM
	 * exits.
	 */
	static File image(int width, int height) throws IOException {
		File file = File.createTempFile("photo", ".png");
		file.deleteOnExit();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}
}
