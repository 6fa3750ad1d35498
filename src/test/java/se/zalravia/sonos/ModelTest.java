/*
 * Robolectric tests of the rules under the widgets. Player rows are written through the content
 * provider, read back with PlayerLoader and formatted by PlayerWidget. Colours go through
 * WidgetConfiguration, each widget id with its own store. The remaining checks cover Cache file
 * names, the unescaping in ContentValuesMapper and the SOAP body that ActionStringBuilder builds
 * for AddUriToQueueAction.
 */
package se.zalravia.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.zalravia.sonos.api.action.ActionStringBuilder;
import se.zalravia.sonos.api.action.AddUriToQueueAction;
import se.zalravia.sonos.api.model.PlayerLoader;
import se.zalravia.sonos.api.model.SonosPlayer;
import se.zalravia.sonos.content.Cache;
import se.zalravia.sonos.database.ContentValuesMapper;
import se.zalravia.sonos.provider.SonosContract.Players;
import se.zalravia.sonos.widget.WidgetConfiguration;
import se.zalravia.sonos.widget.player.PlayerWidget;

/**
 * The rules under the widgets: PlayerLoader's radio, creator and icon rules, formatMetaData's
 * states, the colour defaults, Cache file names, the mapper's unescaping and the SOAP body.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	private final Context mApp = RuntimeEnvironment.getApplication();

	/**
	 * Inserts a player whose name, uuid and coordinator all equal uuid, then sets the transport,
	 * icon and metadata columns, which ProviderTest.insert does not fill.
	 */
	private void row(String uuid, String transport, String icon, String metadata, String enqueued) {
		ProviderTest.insert(mApp, uuid, uuid, "127.0.0.2", uuid);
		ContentValues values = new ContentValues();
		values.put(Players.TRANSPORT_STATE, transport);
		values.put(Players.ICON, icon);
		values.put(Players.CURRENT_TRACK_METADATA, metadata);
		values.put(Players.ENQUEUED_TRANSPORT_METADATA, enqueued);
		mApp.getContentResolver().update(Players.buildPlayerUri(uuid), values, null, null);
	}

	@Test
	public void playerLoaderRulesAndMetaDataStates() {
		row("radio", "PLAYING", "x-rincon-roomicon:kitchen", "<dc:title>x-sonosapi-stream:s1?sid=254</dc:title>",
				"<dc:title>Radio Ten</dc:title>");
		row("show", "PLAYING", "x-rincon-roomicon:den", "<dc:title>x-sonosapi-stream:s2</dc:title><dc:creator>DJ</dc:creator>",
				"<dc:title>Late Show</dc:title>");
		row("song", "STOPPED", null, "<dc:title>Song</dc:title><dc:creator>Band</dc:creator><upnp:albumArtURI>/getaa?u=1</upnp:albumArtURI>",
				"<dc:title>Queue</dc:title>");
		row("empty", "CONNECTING", "x-rincon-roomicon:study", null, null);
		// Sorted by _id, so the list keeps insertion order: radio, show, song, empty.
		Cursor cursor = mApp.getContentResolver().query(Players.CONTENT_URI, null, null, null, "_id");
		List<SonosPlayer> players = new PlayerLoader().loadPlayers(cursor);
		cursor.close();

		SonosPlayer radio = players.get(0), show = players.get(1), song = players.get(2), empty = players.get(3);
		// Both stream rows take their title from the enqueued metadata; the one with no dc:creator
		// gets Radio as its creator, and the other keeps DJ.
		assertEquals("Radio", radio.track.getCreator());
		assertEquals("Radio Ten", radio.track.getTitle());
		assertEquals(R.drawable.zb_ic_kitchen, radio.icon);
		assertEquals("DJ", show.track.getCreator());
		assertEquals("Late Show", show.track.getTitle());
		// The den icon gives the unnamed-zone drawable, while kitchen and study get drawables of
		// their own.
		assertEquals(R.drawable.zb_ic_unnamedzone, show.icon);
		assertEquals("Song", song.track.getTitle());
		assertEquals("/getaa?u=1", song.track.getAlbumArt());
		// Null metadata leaves the creator null instead of failing.
		assertNull(empty.track.getCreator());
		assertEquals(R.drawable.zb_ic_study, empty.icon);

		PlayerWidget widget = new PlayerWidget(1, "song");
		// Title and creator are joined with " - "; a STOPPED player with a track still shows it,
		// as song does.
		assertEquals("Radio Ten - Radio", widget.formatMetaData(radio));
		assertEquals("Song - Band", widget.formatMetaData(song));
		// Without a track, CONNECTING shows Connecting... and STOPPED shows [No Music], while
		// NOT_CONNECTED replaces even an existing track.
		assertEquals("Connecting...", widget.formatMetaData(empty));
		empty.transport = "STOPPED";
		assertEquals("[No Music]", widget.formatMetaData(empty));
		song.transport = "NOT_CONNECTED";
		assertEquals("Not connected", widget.formatMetaData(song));
	}

	@Test
	public void colourDefaultsWhileUnset() {
		PlayerWidget widget = new PlayerWidget(4, "x");
		WidgetConfiguration config = WidgetConfiguration.obtainConfig(mApp, 4);
		// Applying the RemoteViews to a real view checks the default background as drawn, not only
		// the value read from the configuration.
		View view = widget.getRemoteViews(mApp, null).apply(mApp, null);
		assertEquals(0x64000000, ((ColorDrawable) view.findViewById(R.id.background).getBackground()).getColor());
		assertEquals(0xFFEDE5E4, widget.getContentColor(config));

		widget.setBackgroundColor(config, 0x80FF0000);
		widget.setContentColor(config, 0xFF00FF00);
		// New configurations for id 4 read back the stored values, since each widget id has its
		// own preferences file.
		assertEquals(0x80FF0000, widget.getBackgroundColor(WidgetConfiguration.obtainConfig(mApp, 4)));
		assertEquals(0xFF00FF00, widget.getContentColor(WidgetConfiguration.obtainConfig(mApp, 4)));
		// other widgets keep their own defaults
		assertEquals(0x64000000, widget.getBackgroundColor(WidgetConfiguration.obtainConfig(mApp, 5)));
		// -1 is the unset mark, so opaque white reads back as the default
		widget.setBackgroundColor(config, 0xFFFFFFFF);
		// 0xFFFFFFFF is the int -1, the same value WidgetConfiguration.getInt returns for a
		// missing key.
		assertEquals(0x64000000, widget.getBackgroundColor(config));
	}

	@Test
	public void cacheNamesMapperAndSoapBody() {
		Cache cache = new Cache(mApp);
		String url = "http://127.0.0.2:1400/getaa?u=1";
		// The name depends on both the widget id and the url: ids 7 and 8 with the same url give
		// different names.
		assertEquals("i6ao6y", cache.getFileName(7, url));
		// a negative hash is read unsigned
		assertEquals("1h3ay9n", cache.getFileName(8, url));
		// openFile uses the same naming in the app's cache directory; changing the url's last
		// character from 1 to 2 changes the name's last character from y to z.
		assertEquals(new File(mApp.getCacheDir(), "i6ao6z"), cache.openFile(7, "http://127.0.0.2:1400/getaa?u=2"));

		ContentValues values = new ContentValues();
		ContentValuesMapper mapper = new ContentValuesMapper(Collections.singletonMap("Title", "name"), values);
		// The mapper hands back the same ContentValues it was given; even the doubly escaped
		// &amp;quot; ends as a plain quote.
		assertSame(values, mapper.mapValueForTag("Title", "R&amp;B &apos;n&apos; &quot;Soul&quot; &amp;quot;"));
		mapper.mapValueForTag("Other", "x");
		// Tags that are not in the map add nothing, so only "name" is set.
		assertEquals(1, values.size());
		assertEquals("R&B 'n' \"Soul\" \"", values.getAsString("name"));

		// Both the uri and the DIDL metadata are escaped in the body, the apostrophe as &apos;;
		// InstanceID, DesiredFirstTrackNumberEnqueued and EnqueueAsNext are all 0.
		String body = new ActionStringBuilder().buildAction(new AddUriToQueueAction("127.0.0.2", "x-file:a&b",
				"<DIDL-Lite xmlns=\"urn:x\"><dc:title>Tom's</dc:title></DIDL-Lite>"));
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
				+ "<u:AddURIToQueue xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID>"
				+ "<EnqueuedURI>x-file:a&amp;b</EnqueuedURI><EnqueuedURIMetaData>&lt;DIDL-Lite xmlns=&quot;urn:x&quot;&gt;"
				+ "&lt;dc:title&gt;Tom&apos;s&lt;/dc:title&gt;&lt;/DIDL-Lite&gt;</EnqueuedURIMetaData>"
				+ "<DesiredFirstTrackNumberEnqueued>0</DesiredFirstTrackNumberEnqueued><EnqueueAsNext>0</EnqueueAsNext>"
				+ "</u:AddURIToQueue></s:Body></s:Envelope>", body);
	}
}
