/*
 * Turns database cursor rows into SonosPlayer objects, one row per player. loadPlayer reads the
 * plain columns directly and delegates the grouped values to the build methods, which create
 * Rendering, Topology and Track. Track text is pulled out of the XML in the track_metadata column
 * by cutting between tag strings. For radio streams, the title instead comes from the
 * enqueued_metadata column. The icon column is mapped to a drawable through a static lookup table,
 * with a fallback icon when no key matches.
 */
package se.zalravia.sonos.api.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import se.zalravia.sonos.R;

public class PlayerLoader {

	// @formatter:off
	private static final Map<String, Integer>	mZoneIconMap		= new HashMap<String, Integer>()
																	{
																		private static final long	serialVersionUID	= 1L;

																		{
																			// Keys must match the stored icon string exactly; an
																			// unknown or null value falls back to the
																			// unnamed-zone drawable in getIconResource.
																			put("x-rincon-roomicon:bathroom", R.drawable.zb_ic_bathroom);
																			put("x-rincon-roomicon:bedroom", R.drawable.zb_ic_bedroom);
																			put("x-rincon-roomicon:dining", R.drawable.zb_ic_dining);
																			put("x-rincon-roomicon:family", R.drawable.zb_ic_family);
																			put("x-rincon-roomicon:garage", R.drawable.zb_ic_garage);
																			put("x-rincon-roomicon:hallway", R.drawable.zb_ic_hallway);
																			put("x-rincon-roomicon:kitchen", R.drawable.zb_ic_kitchen);
																			put("x-rincon-roomicon:library", R.drawable.zb_ic_library);
																			put("x-rincon-roomicon:living", R.drawable.zb_ic_living);
																			put("x-rincon-roomicon:media", R.drawable.zb_ic_media);
																			put("x-rincon-roomicon:patio", R.drawable.zb_ic_patio);
																			put("x-rincon-roomicon:pool", R.drawable.zb_ic_pool);
																			put("x-rincon-roomicon:portable", R.drawable.zb_ic_portable);
																			put("x-rincon-roomicon:study", R.drawable.zb_ic_study);
																		}
																	};

	// @formatter:on

	public List<SonosPlayer> loadPlayers(final Cursor cursor) {
		final List<SonosPlayer> players = new ArrayList<SonosPlayer>();
		// Reads from the cursor's current position onward, so a fresh cursor positioned before its
		// first row yields every row. The cursor is left open and positioned after the last row.
		while (cursor.moveToNext()) {
			players.add(loadPlayer(cursor));
		}
		return players;
	}

	public SonosPlayer loadPlayer(final Cursor cursor) {
		// Reads only the row the cursor is on and never moves it, so the caller must position the
		// cursor first.
		final SonosPlayer player = new SonosPlayer();

		player.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
		player.ssid = cursor.getString(cursor.getColumnIndex("ssid"));
		player.transport = cursor.getString(cursor.getColumnIndex("transport_state"));
		player.icon = getIconResource(cursor.getString(cursor.getColumnIndex("icon")));
		player.playMode = cursor.getString(cursor.getColumnIndex("play_mode"));
		player.rendering = buildRendering(cursor);
		player.topology = buildTopology(cursor);
		player.track = buildTrack(cursor);
		player.currentTrackNr = cursor.getInt(cursor.getColumnIndex("current_track"));
		player.queueSize = cursor.getInt(cursor.getColumnIndex("track_count"));

		return player;
	}

	protected Track buildTrack(final Cursor cursor) {
		final String creator = getCreator(cursor);
		final String title = getTitle(cursor);
		final String uri = cursor.getString(cursor.getColumnIndex("track_uri"));
		final String albumArt = getAlbumArtUrl(cursor);

		return new Track(creator, title, uri, albumArt);
	}

	protected Rendering buildRendering(final Cursor cursor) {
		final int volume = cursor.getInt(cursor.getColumnIndex("volume"));
		// Mute and crossfade are stored as integers, and only the value 1 counts as true; 0 or any
		// other number gives false.
		final boolean mute = cursor.getInt(cursor.getColumnIndex("mute")) == 1;
		final boolean crossfade = cursor.getInt(cursor.getColumnIndex("crossfade")) == 1;

		return new Rendering(volume, mute, crossfade);
	}
	
	protected Topology buildTopology(final Cursor cursor) {
		final String adress = cursor.getString(cursor.getColumnIndex("adress"));
		final String name = cursor.getString(cursor.getColumnIndex("name"));
		final String coordinator = cursor.getString(cursor.getColumnIndex("coordinator"));

		return new Topology(adress, name, coordinator);
	}

	protected int getIconResource(final String icon) {
		// HashMap allows a null key lookup, so a null icon column also gets the unnamed-zone
		// drawable instead of failing.
		return mZoneIconMap.containsKey(icon) ? mZoneIconMap.get(icon) : R.drawable.zb_ic_unnamedzone;
	}

	protected String getCreator(final Cursor cursor) {
		final String metadata = cursor.getString(cursor.getColumnIndex("track_metadata"));
		// substringBetween returns null when the metadata is null or either tag is missing. The
		// result is then replaced by "Radio" only for stream metadata, so a normal track with no
		// creator tag keeps null.
		String creator = StringUtils.substringBetween(metadata, "<dc:creator>", "</dc:creator>");
		if (TextUtils.isEmpty(creator) && isMetadataRadio(metadata)) {
			creator = "Radio";
		}
		return creator;
	}

	protected String getTitle(final Cursor cursor) {
		final String metadata = cursor.getString(cursor.getColumnIndex("track_metadata"));
		// For a stream, the dc:title in track_metadata holds the stream id rather than a readable
		// name, so the title is taken from the enqueued metadata instead.
		if (isMetadataRadio(metadata)) {
			final String enqueueMetadata = cursor.getString(cursor.getColumnIndex("enqueued_metadata"));
			return StringUtils.substringBetween(enqueueMetadata, "<dc:title>", "</dc:title>");
		}
		return StringUtils.substringBetween(metadata, "<dc:title>", "</dc:title>");
	}

	protected boolean isMetadataRadio(final String metadata) {
		// startsWith is null-safe, so metadata without a title tag counts as not radio. Example: a
		// title of "x-sonosapi-stream:abc" is radio, while "Song" is not.
		final String title = StringUtils.substringBetween(metadata, "<dc:title>", "</dc:title>");
		return StringUtils.startsWith(title, "x-sonosapi-stream");
	}

	protected String getAlbumArtUrl(final Cursor cursor) {
		final String metadata = cursor.getString(cursor.getColumnIndex("track_metadata"));
		// Returns the raw tag content unchanged, or null when the tag is absent.
		return StringUtils.substringBetween(metadata, "<upnp:albumArtURI>", "</upnp:albumArtURI>");
	}

}
