/*
 * Holds the names shared by the provider, its database and its callers: the authority, the player
 * URIs, the column names and the text values stored in the play-mode and transport-state columns.
 */
package se.zalravia.sonos.provider;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class SonosContract {

    public static final String CONTENT_AUTHORITY = "se.zalravia.sonos.provider";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private static final String PATH_NEW = "new";
    private static final String PATH_PLAYERS = "players"; // Player system (all players)
    private static final String PATH_COORDINATOR = "coordinator";

    /**
     * Query parameter that marks a call as coming from topology handling; the provider then scopes
     * updates and deletes to the current Wi-Fi network.
     */
    public static final String CALLER_IS_TOPOLOGY = "topology";

    public interface SonosColumns {
        // Custom column names used by the Sonos system
        public static final String UUID = "uuid";
        public static final String ADRESS = "adress";
        public static final String NAME = "name";
        public static final String ICON = "icon";
        public static final String SSID = "ssid";
        public static final String INVISIBLE = "invisible";
        public static final String CROSSFADE = "crossfade";
        public static final String PLAY_MODE = "play_mode";
        public static final String TRANSPORT_STATE = "transport_state";
        public static final String VOLUME = "volume";
        public static final String MUTE = "mute";
        public static final String COORDINATOR = "coordinator"; // coordinator player's uuid
        public static final String TRACK_COUNT = "track_count";
        public static final String CURRENT_TRACK_NR = "current_track";
        public static final String CURRENT_TRACK_URI = "track_uri";
        public static final String CURRENT_TRACK_METADATA = "track_metadata";
        public static final String CURRENT_TRACK_DURATION = "track_duration";
        public static final String ENQUEUED_TRANSPORT_METADATA = "enqueued_metadata";
    }

    public static class PlayMode {
        public static final String NORMAL = "NORMAL";
        public static final String REPEAT_ALL = "REPEAT_ALL";
        public static final String SHUFFLE = "SHUFFLE";
        public static final String SHUFFLE_NOREPEAT = "SHUFFLE_NOREPEAT";
    }

    public static class TransportState {
        public static final String NOT_CONNECTED = "NOT_CONNECTED"; // default state of a player
        public static final String PLAYING = "PLAYING";
        /**
         * The stored text differs from the constant name: the column holds "PAUSED_PLAYBACK".
         */
        public static final String PAUSED = "PAUSED_PLAYBACK";
        public static final String STOPPED = "STOPPED";
        public static final String CONNECTING = "CONNECTING";
    }

    /**
     * Adds the _ID column from BaseColumns to the shared column names.
     */
    public static class Players implements SonosColumns, BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sonos.system";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sonos.system";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PLAYERS).build();
        /**
         * The "new" path is a sibling of "players", so observers registered on the players URI
         * with descendants are not notified through it.
         */
        public static final Uri NEW_PLAYER_NOTIFY_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_NEW).build();

        /**
         * For id "abc" the path becomes players/abc under the base URI.
         */
        public static Uri buildPlayerUri(String playerId) {
            return CONTENT_URI.buildUpon().appendPath(playerId).build();
        }

        /**
         * For id "abc" the path becomes players/abc/coordinator, which the provider resolves to
         * the row of that player's coordinator.
         */
        public static Uri buildPlayerCoordinatorUri(String playerId) {
            return CONTENT_URI.buildUpon().appendPath(playerId).appendPath(PATH_COORDINATOR)
                    .build();
        }
    }

    public static Uri addCallerIsTopologyParameter(Uri uri) {
        // Appends topology=true and keeps any existing path and query.
        return uri.buildUpon().appendQueryParameter(CALLER_IS_TOPOLOGY, "true").build();
    }

    public static boolean hasCallerIsTopologyParameter(Uri uri) {
        // Only the exact text "true" counts; a missing parameter gives null and so false.
        return TextUtils.equals("true", uri.getQueryParameter(CALLER_IS_TOPOLOGY));
    }
}
