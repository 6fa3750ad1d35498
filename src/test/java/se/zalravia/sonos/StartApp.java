package se.zalravia.sonos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.zalravia.sonos.ui.LauncherActivity;

/**
 * The start: runs the app in Robolectric beside the stand-in players, with Wi-Fi connected, opens
 * its launcher entry and prints what that screen shows. Not a test; run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInHousehold household = new StandInHousehold().startPlayers();
		try {
			household.setWifi(true);
			Intent launch = household.app.getPackageManager().getLaunchIntentForPackage(household.app.getPackageName());
			LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Launcher screen (" + launch.getComponent().getShortClassName() + "):");
			print(activity.getWindow().getDecorView());
		} finally {
			household.stop();
		}
	}

	private void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
