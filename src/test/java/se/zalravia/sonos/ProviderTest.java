/*
 * Tests of the players content provider through the ContentResolver, with the current Wi-Fi SSID
 * set on the shadow WifiManager. insert and get are also the helpers the other test classes use to
 * seed and read player rows. The first test shows topology writes scoped to the current network;
 * the second covers the coordinator uri, the ignored duplicate insert and the copying of a
 * coordinator's track to its group members.
 */
package se.zalravia.sonos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import se.zalravia.sonos.provider.SonosContract;
import se.zalravia.sonos.provider.SonosContract.Players;

/**
 * The players provider through the ContentResolver: topology scoping by SSID, the coordinator uri,
 * the conflict-ignored insert and the trigger that copies a coordinator's track to its members.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	/** Inserts a visible player; the provider adds the current SSID. */
	static Uri insert(Context context, String uuid, String name, String adress, String coordinator) {
		ContentValues values = new ContentValues();
		values.put(Players.UUID, uuid);
		values.put(Players.NAME, name);
		values.put(Players.ADRESS, adress);
		values.put(Players.COORDINATOR, coordinator);
		values.put(Players.INVISIBLE, 0);
		// Returns the new row's uri, which the tests compare with buildPlayerUri(uuid).
		return context.getContentResolver().insert(Players.CONTENT_URI, values);
	}

	static String get(Context context, Uri uri, String column, String selection, String... args) {
		// Sorting by ssid and then _id keeps the joined result stable when the same uuid exists on
		// several networks.
		Cursor c = context.getContentResolver().query(uri, new String[] { column }, selection, args, "ssid,_id");
		try {
			StringBuilder sb = new StringBuilder();
			while (c.moveToNext()) {
				// A null column value is appended as the text null, which some assertions expect.
				sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
			}
			return sb.toString();
		} finally {
			c.close();
		}
	}

	private static void setSsid(Context context, String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// Replaces the shadow WifiManager's connection info, so later provider writes pick up this
		// SSID.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	@Test
	public void topologyWritesTouchOnlyTheCurrentNetwork() throws Exception {
		Context app = new StandInHousehold().app;
		ContentResolver resolver = app.getContentResolver();
		setSsid(app, "Away");
		insert(app, "A", "Kitchen", "10.0.0.1", "A");
		setSsid(app, "Home");
		// Player A now has one row per network, Away and Home.
		insert(app, "A", "Kitchen", "127.0.0.2", "A");
		insert(app, "B", "Bedroom", "127.0.0.3", "A");
		// The SSIDs come back inside quotes.
		assertEquals("\"Away\",\"Home\"", get(app, Players.buildPlayerUri("A"), Players.SSID, null));

		ContentValues name = new ContentValues();
		name.put(Players.NAME, "Den");
		// the caller's selection is replaced by the current ssid
		assertEquals(1, resolver.update(SonosContract.addCallerIsTopologyParameter(Players.buildPlayerUri("A")), name, "ssid=?", new String[] { "\"Away\"" }));
		// In ssid order, Away's row keeps Kitchen and Home's row becomes Den.
		assertEquals("Kitchen,Den", get(app, Players.buildPlayerUri("A"), Players.NAME, null));
		// a topology update that matches nothing inserts the player on this network
		name.put(Players.UUID, "C");
		assertEquals(0, resolver.update(SonosContract.addCallerIsTopologyParameter(Players.buildPlayerUri("C")), name, null, null));
		assertEquals("\"Home\"", get(app, Players.buildPlayerUri("C"), Players.SSID, null));

		// Two rows are removed, A and C on Home; Away's A and Home's B remain.
		assertEquals(2, resolver.delete(SonosContract.addCallerIsTopologyParameter(Players.CONTENT_URI), "uuid NOT IN (?) AND ssid=?", new String[] { "B" }));
		assertEquals("A,B", get(app, Players.CONTENT_URI, Players.UUID, null));
		assertEquals("\"Away\",\"Home\"", get(app, Players.CONTENT_URI, Players.SSID, null));
	}

	@Test
	public void coordinatorUriInsertConflictAndTrackTrigger() throws Exception {
		Context app = new StandInHousehold().app;
		ContentResolver resolver = app.getContentResolver();
		assertEquals(Players.buildPlayerUri("A"), insert(app, "A", "Kitchen", "127.0.0.2", "A"));
		// The uuid B'1 contains a quote, so it tests uri and selection building with that
		// character.
		insert(app, "B'1", "Bedroom", "127.0.0.3", "A");
		insert(app, "C", "Garage", "127.0.0.4", "C");
		// a second insert of the same uuid on the same network is ignored
		assertEquals(Players.buildPlayerUri("A"), insert(app, "A", "Other", "127.0.0.5", "C"));
		assertEquals("Kitchen", get(app, Players.buildPlayerUri("A"), Players.NAME, null));

		// B'1's coordinator uri gives the row of its coordinator, A; C coordinates itself and gets
		// its own row.
		assertEquals("Kitchen", get(app, Players.buildPlayerCoordinatorUri("B'1"), Players.NAME, null));
		assertEquals("Garage", get(app, Players.buildPlayerCoordinatorUri("C"), Players.NAME, null));

		ContentValues track = new ContentValues();
		track.put(Players.CURRENT_TRACK_METADATA, "<dc:title>Song</dc:title>");
		track.put(Players.TRANSPORT_STATE, "PLAYING");
		track.put(Players.VOLUME, 50);
		// Only A has this address; the copy to B'1 comes from its coordinator being A.
		resolver.update(Players.CONTENT_URI, track, "adress=?", new String[] { "127.0.0.2" });
		// C was never updated and shows NOT_CONNECTED, the state a row has before any transport
		// update.
		assertEquals("PLAYING,PLAYING,NOT_CONNECTED", get(app, Players.CONTENT_URI, Players.TRANSPORT_STATE, null));
		assertEquals("<dc:title>Song</dc:title>", get(app, Players.buildPlayerUri("B'1"), Players.CURRENT_TRACK_METADATA, null));
		// only the track fields follow the coordinator
		assertEquals("null", get(app, Players.buildPlayerUri("B'1"), Players.VOLUME, null));
		// C's metadata stays null, so the filter matches no rows and get returns an empty string.
		assertEquals("", get(app, Players.buildPlayerUri("C"), Players.CURRENT_TRACK_METADATA, "track_metadata IS NOT NULL"));
	}
}
