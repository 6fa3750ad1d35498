package se.zalravia.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import se.zalravia.sonos.app.AppWidgetApplication;
import se.zalravia.sonos.widget.AbsWidgetProvider;
import se.zalravia.sonos.widget.player.LargePlayerWidget;
import se.zalravia.sonos.widget.player.LargePlayerWidgetProvider;
import se.zalravia.sonos.widget.player.PlayerWidget;
import se.zalravia.sonos.widget.player.PlayerWidgetProvider;

/**
 * Choosing a widget's player from outside its configuration, and the widgets saved
 * by each provider and restored when the application starts.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStateTest {

	/**
	 * Runs everything queued on the main looper, so broadcasts and the widget updates they post
	 * have taken effect before the next assert.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The saved widgets are a JSON array under key "state", in a preferences file named after the
	 * provider class; the empty string means nothing was saved.
	 */
	private static String state(AppWidgetApplication app, Class<?> provider) {
		return app.getSharedPreferences(provider.getName(), 0).getString("state", "");
	}

	@Test
	public void zonePanelPagesAndSetPlayerSets() throws Exception {
		// Players are not started, so the rooms the widget steps through come only from the three
		// rows inserted below.
		StandInHousehold household = new StandInHousehold();
		AppWidgetApplication app = (AppWidgetApplication) household.app;
		// Kitchen and Bedroom both name K as the last argument, while Lounge names itself.
		ProviderTest.insert(app, "K", "Kitchen", "127.0.0.2", "K");
		ProviderTest.insert(app, "B", "Bedroom", "127.0.0.3", "K");
		ProviderTest.insert(app, "L", "Lounge", "127.0.0.4", "L");
		ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget only makes the host's id; attachWidget gives the application its widget
		// object for that id, set to K.
		int id = manager.createWidget(LargePlayerWidgetProvider.class, R.layout.widget_large);
		app.attachWidget(new LargePlayerWidget(id, "K"));
		idle();

		// Each click moves to the next room by name, in the order Bedroom, Kitchen, Lounge: from
		// Kitchen this click goes to Lounge, and the next one wraps to Bedroom.
		manager.getViewFor(id).findViewById(R.id.zonePanel).performClick();
		idle();
		assertEquals("L", app.getWidgetById(id).getPlayer());
		// The click also saves the provider's state, one entry pairing this widget id with the
		// player uuid.
		assertEquals("[{\"widget\":" + id + ",\"player\":\"L\"}]", state(app, LargePlayerWidgetProvider.class));
		// past the last name it wraps to the first
		manager.getViewFor(id).findViewById(R.id.zonePanel).performClick();
		idle();
		assertEquals("B", app.getWidgetById(id).getPlayer());

		// The extras name the widget and the uuid, so a player is set without opening
		// configuration.
		app.sendBroadcast(new Intent("se.zalravia.sonos.SET_PLAYER").putExtra("appWidgetId", id).putExtra("player_uuid", "K"));
		idle();
		assertEquals("K", app.getWidgetById(id).getPlayer());
		assertEquals("[{\"widget\":" + id + ",\"player\":\"K\"}]", state(app, LargePlayerWidgetProvider.class));
		// The title is filled from the Kitchen row only when the widget redraws, so it is awaited
		// rather than read at once.
		household.await(() -> "Kitchen".equals(((android.widget.TextView) manager.getViewFor(id).findViewById(R.id.title)).getText().toString()));
	}

	@Test
	public void widgetsAreSavedRestoredAndDeleted() throws Exception {
		StandInHousehold household = new StandInHousehold();
		AppWidgetApplication app = (AppWidgetApplication) household.app;
		ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
		// The two widgets come from different providers, so each provider's file should list only
		// its own widget.
		int small = manager.createWidget(PlayerWidgetProvider.class, R.layout.widget_small);
		int large = manager.createWidget(LargePlayerWidgetProvider.class, R.layout.widget_large);
		app.attachWidget(new PlayerWidget(small, "K"));
		app.attachWidget(new LargePlayerWidget(large, "B"));
		// One save broadcast writes every provider's file.
		app.sendBroadcast(new Intent(AbsWidgetProvider.ACTION_SAVE));
		idle();
		assertEquals("[{\"widget\":" + small + ",\"player\":\"K\"}]", state(app, PlayerWidgetProvider.class));
		assertEquals("[{\"widget\":" + large + ",\"player\":\"B\"}]", state(app, LargePlayerWidgetProvider.class));

		// a new process: no widget attached until the start's restore broadcast
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AbsWidgetProvider.ACTION_RESTORE.equals(i.getAction())));
		// Detaching both ids leaves the application with no widgets, as in a fresh process, so
		// only the restore can bring them back.
		app.detachWidgets(small, large);
		app.sendBroadcast(new Intent(AbsWidgetProvider.ACTION_RESTORE));
		idle();
		// The restored object's class follows the provider whose file held the entry.
		assertEquals(PlayerWidget.class, app.getWidgetById(small).getClass());
		assertEquals("K", app.getWidgetById(small).getPlayer());
		assertEquals(LargePlayerWidget.class, app.getWidgetById(large).getClass());
		assertEquals("B", app.getWidgetById(large).getPlayer());
		// restored widgets are drawn, here as "Player not found"
		assertEquals(View.VISIBLE, manager.getViewFor(large).findViewById(R.id.title).getVisibility());

		// The delete broadcast goes to the large provider only. It removes that widget and saves
		// an empty list, and the small widget is left alone.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, LargePlayerWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, large));
		idle();
		assertNull(app.getWidgetById(large));
		assertEquals("[]", state(app, LargePlayerWidgetProvider.class));
		assertEquals(PlayerWidget.class, app.getWidgetById(small).getClass());

		// a bad entry ends the restore but keeps the entries read before it
		SharedPreferences prefs = app.getSharedPreferences(PlayerWidgetProvider.class.getName(), 0);
		// The second entry has a string id and no player. Reading stops there, so entry 7 is kept
		// and entry 9 is never read, which gives one widget.
		prefs.edit().putString("state", "[{\"widget\":7,\"player\":\"K\"},{\"widget\":\"x\"},{\"widget\":9,\"player\":\"B\"}]").commit();
		List<PlayerWidget> restored = new PlayerWidgetProvider().onRestoreWidgetState(app);
		assertEquals(1, restored.size());
		assertEquals(7, restored.get(0).getAppWidgetId());
		// Text that is not JSON at all gives an empty list, not an exception.
		prefs.edit().putString("state", "not json").commit();
		assertEquals(0, new PlayerWidgetProvider().onRestoreWidgetState(app).size());
	}
}
