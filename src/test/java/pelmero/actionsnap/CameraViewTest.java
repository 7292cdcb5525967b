package pelmero.actionsnap;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evrevia.actioncam.base.R;

import pelmero.Host;
import pelmero.actionsnap.base.PreviewContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void launcherOpensTheCameraScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity camera = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		assertTrue(camera.findViewById(R.id.preview) instanceof PreviewContainer);
		assertNotNull(camera.findViewById(R.id.takePhotoButton));
		assertNotNull(camera.findViewById(R.id.modeButton));
		assertNotNull(camera.findViewById(R.id.timerButton));
		assertEquals("4:3", ((Button) camera.findViewById(R.id.imageRatioText)).getText().toString());
	}
}
