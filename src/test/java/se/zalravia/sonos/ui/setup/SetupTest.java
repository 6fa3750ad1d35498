package se.zalravia.sonos.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Spinner;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import se.zalravia.sonos.R;
import se.zalravia.sonos.StandInHousehold;
import se.zalravia.sonos.api.model.SonosPlayer;
import se.zalravia.sonos.api.ssdp.SSDPService;
import se.zalravia.sonos.ui.widget.player.PlayerConfigurationActivity;

/**
 * Configuring a widget with no player stored runs setup first.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	private StandInHousehold h;

	@Before
	public void setUp() throws Exception {
		h = new StandInHousehold().startPlayers();
	}

	@After
	public void tearDown() {
		h.stop();
	}

	/**
	 * The fragment now in the container tells which setup step is showing.
	 */
	private Fragment shown(SetupActivity setup) {
		return setup.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/**
	 * Configuration must have started SetupActivity for a result. That intent is replayed into a
	 * real activity, which starts at the welcome step, and button1 moves it on.
	 */
	private SetupActivity startSetup(PlayerConfigurationActivity configure) {
		ShadowActivity.IntentForResult started = shadowOf(configure).getNextStartedActivityForResult();
		assertEquals(SetupActivity.class.getName(), started.intent.getComponent().getClassName());
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, started.intent).setup().get();
		assertTrue(shown(setup) instanceof SetupWelcomeFragment);
		setup.findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return setup;
	}

	@Test
	public void setupFindsThePlayersAndConfigurationGoesOn() throws Exception {
		// The widget id 5 is only carried; with no players stored, creating configuration starts
		// setup.
		PlayerConfigurationActivity configure = Robolectric.buildActivity(PlayerConfigurationActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)).setup().get();
		SetupActivity setup = startSetup(configure);
		assertTrue(shown(setup) instanceof SetupConnectFragment);
		// The connect step discovers in the background, so the test waits until it reaches the
		// connected step, then checks Kitchen's topology subscription.
		h.await(() -> shown(setup) instanceof SetupConnectedFragment);
		assertTrue(h.players.awaitLog("127.0.0.2 SUBSCRIBE /ZoneGroupTopology/Event", 0));

		// On the connected step, button1 finishes setup with RESULT_OK.
		setup.findViewById(R.id.button1).performClick();
		assertTrue(setup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

		// The result is handed back to configuration, which then loads the rooms into its spinner:
		// Bedroom first, then Kitchen.
		shadowOf(configure).receiveResult(setup.getIntent(), Activity.RESULT_OK, null);
		Spinner spinner = configure.findViewById(R.id.spinner1);
		h.await(() -> spinner.getCount() == 2);
		assertEquals("Bedroom", ((SonosPlayer) spinner.getItemAtPosition(0)).topology.getName());
		assertEquals("Kitchen", ((SonosPlayer) spinner.getItemAtPosition(1)).topology.getName());
	}

	@Test
	public void notConnectedTriesTheTypedAdress() throws Exception {
		DatagramSocket silent = new DatagramSocket(0);
		SSDPService.SDDP_PORT = silent.getLocalPort();
		silent.close();
		SetupActivity setup = startSetup(Robolectric.buildActivity(PlayerConfigurationActivity.class).setup().get());
		h.await(() -> shown(setup) instanceof SetupNotConnected);

		((EditText) setup.findViewById(R.id.editText1)).setText(StandInHousehold.KITCHEN);
		// With Kitchen's address typed in, button1 connects to it directly and reaches the
		// connected step.
		setup.findViewById(R.id.button1).performClick();
		h.await(() -> shown(setup) instanceof SetupConnectedFragment);
		assertTrue(h.players.awaitLog("127.0.0.2 SUBSCRIBE /ZoneGroupTopology/Event", 0));
	}
}
