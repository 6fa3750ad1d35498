/*
 * Checks that the package's launch intent opens LauncherActivity, that its settings list shows
 * four preferences with these titles, that Help opens a dialog about the widget and that the home
 * button finishes the screen.
 */
package se.zalravia.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.zalravia.sonos.ui.LauncherActivity;

/**
 * The launcher entry opens the settings; Help shows the help dialog; home closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	@SuppressWarnings("deprecation")
	public void launcherShowsSettingsAndHelp() {
		// The launch intent comes from the manifest, so this checks which activity is registered
		// as the launcher entry.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("se.zalravia.sonos");
		assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();

		ListView list = activity.getListView();
		// One row for each of the four preferences checked below.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Volume step", activity.findPreference("pref_vol").getTitle());
		assertEquals("Group volume", activity.findPreference("pref_key_group_vol").getTitle());
		assertEquals("High performance", activity.findPreference("pref_high_perf").getTitle());
		assertEquals("Help", activity.findPreference("pref_help").getTitle());

		// Position 3 is the last row, Help.
		shadowOf(list).performItemClick(3);
		// Running the main looper's pending work lets the dialog show before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(help);
		assertTrue(help.isShowing());
		assertTrue(shadowOf(help).getMessage().toString().contains("Sonos Widget"));

		activity.findViewById(R.id.home).performClick();
		assertTrue(activity.isFinishing());
	}
}
