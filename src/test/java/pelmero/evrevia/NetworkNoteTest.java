/*
 * Checks that NetworkNote.getNote hands out the newest note for the app once, then returns null on
 * the next call.
 */
package pelmero.evrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelmero.actionsnap.base.GestureCamApplication;
import pelmero.actionsnap.base.helpers.NetworkNote;

/** C20: the newest note for this app and version comes once, then nothing. */
@RunWith(RobolectricTestRunner.class)
public class NetworkNoteTest {
	@Rule
	public ServerFixture server = new ServerFixture();

	@Test
	public void returnsTheNewestNoteOnceThenNull() {
		GestureCamApplication app = (GestureCamApplication) RuntimeEnvironment.getApplication();
		assertEquals("<p>A new version is out: update to share your photos.</p>", NetworkNote.getNote(app));
		// The same application asking a second time gets nothing, since the note has already been
		// shown.
		assertNull(NetworkNote.getNote(app));
	}
}
