package se.zalravia.sonos.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.zalravia.sonos.R;
import se.zalravia.sonos.StandInHousehold;
import se.zalravia.sonos.content.AlbumArtIntentService;
import se.zalravia.sonos.ui.widget.player.PlayerConfigurationActivity;
import se.zalravia.sonos.widget.player.LargePlayerWidgetProvider;
import se.zalravia.sonos.widget.player.PlayerWidgetProvider;

/**
 * Placed widgets beside the stand-in players, with Wi-Fi connected.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

	private StandInHousehold h;

	/**
	 * Every test starts the players and discovers them, so placing a widget finds the Kitchen and
	 * Bedroom rooms.
	 */
	@Before
	public void setUp() throws Exception {
		h = new StandInHousehold().startPlayers();
		h.discover();
	}

	@After
	public void tearDown() {
		h.stop();
	}

	/**
	 * Looks the view up in the host's latest views for the widget, so a value reads stale until
	 * the widget redraws.
	 */
	private View view(int widget, int id) {
		return shadowOf(AppWidgetManager.getInstance(h.app)).getViewFor(widget).findViewById(id);
	}

	private String text(int widget, int id) {
		return ((TextView) view(widget, id)).getText().toString();
	}

	/**
	 * Gives the drawable resource an image view was set from, for comparing icons by id.
	 */
	private int icon(int widget, int id) {
		return shadowOf(((ImageView) view(widget, id)).getDrawable()).getCreatedFromResId();
	}

	private int place(String room) throws Exception {
		return h.placeWidget(PlayerWidgetProvider.class, room, false);
	}

	/**
	 * A click only starts services, so they are run at once to make the click take effect.
	 */
	private void click(int widget, int id) {
		view(widget, id).performClick();
		h.runServices();
	}

	private void awaitLog(String line) throws Exception {
		assertTrue(line, h.players.awaitLog(line, 20000));
	}

	private void connect(int widget) throws Exception {
		h.setWifi(true);
		h.awaitTicking(() -> text(widget, R.id.metaData).equals("Morning Song - The Testers"));
	}

	@Test
	public void widgetsShowTheirPlayerAndFetchAlbumArt() throws Exception {
		// The small widget is placed with album art on; the large one is placed with it off.
		int small = h.placeWidget(PlayerWidgetProvider.class, "Kitchen", true);
		int large = h.placeWidget(LargePlayerWidgetProvider.class, "Kitchen", false);
		// Before Wi-Fi is connected, the widget shows the placeholder text and the empty album
		// image.
		assertEquals("Not connected", text(small, R.id.metaData));
		assertEquals(R.drawable.album_empty, icon(small, R.id.albumArt));

		connect(small);
		assertEquals("Kitchen", text(small, R.id.title));
		// The art fetch is a service started by a widget update, so each poll runs services until
		// a real bitmap replaces the empty album image.
		h.awaitTicking(() -> {
			h.runServices();
			return ((ImageView) view(small, R.id.albumArt)).getDrawable() instanceof BitmapDrawable
					&& icon(small, R.id.albumArt) != R.drawable.album_empty;
		});
		// The art came from Kitchen's getaa path, and one file was cached for it.
		assertTrue(h.players.awaitLog("127.0.0.2 GET /getaa?", 0));
		assertEquals(1, h.app.getCacheDir().list().length);

		// The large widget shows the track and the artist in separate views, with Kitchen's room
		// icon.
		h.awaitTicking(() -> text(large, R.id.track).equals("Morning Song"));
		assertEquals("The Testers", text(large, R.id.metaData));
		assertEquals("Kitchen", text(large, R.id.title));
		assertEquals(R.drawable.zb_ic_kitchen, icon(large, R.id.zoneImage));
		assertEquals(View.VISIBLE, view(large, R.id.divider).getVisibility());

		// the large widget keeps the connection state over the last track
		h.setWifi(false);
		// Once Wi-Fi goes, the large widget shows "Not connected" and hides the track view.
		h.awaitTicking(() -> text(large, R.id.metaData).equals("Not connected"));
		assertEquals(View.GONE, view(large, R.id.track).getVisibility());
	}

	@Test
	public void albumArtCutOffMidDownloadIsNotKept() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.9"))) {
			Thread art = new Thread(() -> {
				try (Socket client = server.accept()) {
					client.getInputStream().read(new byte[1024]);
					// Chunk size 400 in hex promises 1024 bytes, but only 100 are written before
					// the socket closes, so the body ends mid-chunk.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
					client.getOutputStream().write(new byte[100]);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			art.start();
			Intent fetch = new Intent().setData(Uri.parse("http://127.0.0.9:" + server.getLocalPort() + "/getaa?s=1"));
			// handleIntent runs the download on this thread; the widget id 7 is only passed along.
			Robolectric.buildIntentService(AlbumArtIntentService.class, fetch.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).create().handleIntent();
			art.join();
		}
		// The partial download must leave nothing in the cache.
		assertEquals(0, h.app.getCacheDir().list().length);
	}

	@Test
	public void playbackButtonsGoToTheCoordinator() throws Exception {
		int kitchen = place("Kitchen");
		int bedroom = place("Bedroom");
		connect(kitchen);
		// One metaPanel click on each widget switches it to the playback buttons, shown by the
		// play icon.
		click(kitchen, R.id.metaPanel);
		click(bedroom, R.id.metaPanel);
		assertEquals(R.drawable.ic_btn_play, icon(kitchen, R.id.actionCenter));

		click(kitchen, R.id.actionCenter);
		awaitLog("127.0.0.2 POST Play {InstanceID=0, Speed=1}");
		// Both widgets turn to pause because Bedroom follows Kitchen's transport, though only
		// Kitchen was played.
		h.awaitTicking(() -> icon(kitchen, R.id.actionCenter) == R.drawable.ic_btn_pause
				&& icon(bedroom, R.id.actionCenter) == R.drawable.ic_btn_pause);
		click(bedroom, R.id.actionCenter);
		awaitLog("127.0.0.2 POST Pause {InstanceID=0}");
		click(bedroom, R.id.actionRight);
		awaitLog("127.0.0.2 POST Next {InstanceID=0}");
		// A wait of 0 checks the whole log: no POST ever reached Bedroom's address.
		assertFalse(h.players.awaitLog("127.0.0.3 POST", 0));
	}

	@Test
	public void volumeModeStepsTheVolumeAndOpensSettings() throws Exception {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(h.app);
		// pref_vol gives the step, 10, and the widget starts in volume mode with volume up on the
		// right. Two metaPanel clicks pass through the playback buttons and back to volume.
		pref.edit().putString("pref_vol", "10").commit();
		int kitchen = place("Kitchen");
		assertEquals(R.drawable.ic_btn_vol_up, icon(kitchen, R.id.actionRight));
		click(kitchen, R.id.metaPanel);
		assertEquals(R.drawable.ic_btn_next, icon(kitchen, R.id.actionRight));
		click(kitchen, R.id.metaPanel);
		assertEquals(R.drawable.ic_btn_vol_down, icon(kitchen, R.id.actionCenter));

		click(kitchen, R.id.actionRight);
		awaitLog("127.0.0.2 POST SetRelativeVolume {InstanceID=0, Channel=Master, Adjustment=10}");
		// With group volume on, the step of -10 goes to each group member, Kitchen and Bedroom.
		pref.edit().putBoolean("pref_key_group_vol", true).commit();
		click(kitchen, R.id.actionCenter);
		awaitLog("127.0.0.2 POST SetRelativeVolume {InstanceID=0, Channel=Master, Adjustment=-10}");
		awaitLog("127.0.0.3 POST SetRelativeVolume {InstanceID=0, Channel=Master, Adjustment=-10}");

		// In volume mode, the left button opens configuration for this widget's own id.
		click(kitchen, R.id.actionLeft);
		Intent configure = shadowOf(h.app).getNextStartedActivity();
		assertEquals(PlayerConfigurationActivity.class.getName(), configure.getComponent().getClassName());
		assertEquals(kitchen, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}
}
