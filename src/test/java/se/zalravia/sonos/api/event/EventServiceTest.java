package se.zalravia.sonos.api.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import se.zalravia.sonos.R;
import se.zalravia.sonos.StandInHousehold;
import se.zalravia.sonos.api.action.ActionReceiver;
import se.zalravia.sonos.api.event.subscription.AVTransportSubscription;
import se.zalravia.sonos.provider.SonosContract;
import se.zalravia.sonos.widget.player.PlayerWidgetProvider;

/**
 * Network and screen changes start and stop the event service; the players' events reach the
 * widget.
 */
@RunWith(RobolectricTestRunner.class)
public class EventServiceTest {

	/**
	 * Each test builds its own household; tearDown stops it.
	 */
	private StandInHousehold h;

	@After
	public void tearDown() {
		h.stop();
	}

	/**
	 * Reads the metadata line from the widget's current views, as the host last received them.
	 */
	private String meta(int widget) {
		return ((TextView) shadowOf(AppWidgetManager.getInstance(h.app)).getViewFor(widget).findViewById(R.id.metaData)).getText().toString();
	}

	/**
	 * Reads the transport_state column of the provider row whose adress matches.
	 */
	private String state(String adress) {
		Cursor c = h.app.getContentResolver().query(SonosContract.Players.CONTENT_URI, new String[] { "transport_state" }, "adress=?",
				new String[] { adress }, null);
		c.moveToFirst();
		String state = c.getString(0);
		c.close();
		return state;
	}

	@Test
	public void networkAndScreenStartAndStopListening() throws Exception {
		h = new StandInHousehold().startPlayers();
		h.discover();
		int widget = h.placeWidget(PlayerWidgetProvider.class, "Kitchen", false);
		// Discovery alone does not connect; until Wi-Fi is reported, the widget says "Not
		// connected".
		assertEquals("Not connected", meta(widget));

		h.setWifi(true);
		// Listening covers Bedroom too, seen here as its rendering-control subscription.
		assertTrue(h.players.awaitLog("127.0.0.3 SUBSCRIBE /MediaRenderer/RenderingControl/Event", 20000));
		// awaitTicking moves the clock, so the widget's delayed refresh runs and shows the track
		// from the event.
		h.awaitTicking(() -> meta(widget).equals("Morning Song - The Testers"));

		h.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Screen off stops listening: both the widget and Bedroom's row fall back to not
		// connected.
		h.awaitTicking(() -> meta(widget).equals("Not connected") && state(StandInHousehold.BEDROOM).equals("NOT_CONNECTED"));

		h.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		h.awaitTicking(() -> meta(widget).equals("Morning Song - The Testers"));
		// With pref_high_perf set, screen off keeps the subscriptions and takes a wake lock
		// instead.
		PreferenceManager.getDefaultSharedPreferences(h.app).edit().putBoolean("pref_high_perf", true).commit();
		h.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		h.runServices();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// still listening: a play reaches the player and its event the provider
		h.app.sendBroadcast(new Intent(ActionReceiver.ACTION_PLAY).putExtra(ActionReceiver.EXTRA_PLAYER_UUID,
				h.players.getUuid(StandInHousehold.KITCHEN)));
		h.runServices();
		// The PLAYING state reaches the provider only through the event, which proves the app is
		// still subscribed with the screen off.
		h.awaitTicking(() -> state(StandInHousehold.KITCHEN).equals("PLAYING"));

		// A file left in the cache lets the check below show that losing Wi-Fi empties it.
		assertTrue(new File(h.app.getCacheDir(), "art").createNewFile());
		h.setWifi(false);
		h.awaitTicking(() -> state(StandInHousehold.KITCHEN).equals("NOT_CONNECTED") && meta(widget).equals("Not connected"));
		// The same wake lock is released once Wi-Fi goes.
		assertFalse(lock.isHeld());
		assertEquals(0, h.app.getCacheDir().list().length);
	}

	@Test
	public void refusedRenewalThrows() throws Exception {
		h = new StandInHousehold().startPlayers();
		try {
			new EventSubscriber().subscribe(new AVTransportSubscription("127.0.0.1", 1, StandInHousehold.KITCHEN), "uuid:unknown");
			throw new AssertionError("renewed an unknown subscription");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("412"));
		}
		// The log shows that the renewal request did reach Kitchen.
		assertTrue(h.players.awaitLog("127.0.0.2 SUBSCRIBE /MediaRenderer/AVTransport/Event from 127.0.0.1 renew", 0));
	}
}
