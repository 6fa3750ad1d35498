/*
 * Creates the SQLite schema behind the provider: one players table keyed by player UUID together
 * with network SSID, and a trigger that copies playback state from a coordinator to the players it
 * coordinates. onCreate builds the table first and then the trigger, since the trigger refers to
 * the table.
 */
package se.zalravia.sonos.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SonosDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "system.db";
    /**
     * Version passed to SQLiteOpenHelper; a higher value makes it call onUpgrade on existing
     * databases.
     */
    private static final int DATABASE_VERSION = 1;

    public interface Tables {
        String PLAYERS = "players";
    }

    protected interface Qualified {
        /**
         * Table-qualified so the trigger's WHERE reads the coordinator column of the rows being
         * updated, not the coordinator of the new row.
         */
        String PLAYER_COORDINATOR = Tables.PLAYERS + "." + SonosContract.SonosColumns.COORDINATOR;
    }

    protected interface Triggers {
        String COORDINATOR_TRACK = "coordinator_track_changed";
    }

    public SonosDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE(uuid, ssid) lets the same player appear once per network; new rows start with
        // transport state NOT_CONNECTED.
        db.execSQL("CREATE TABLE " + Tables.PLAYERS + "("
                + SonosContract.Players._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SonosContract.SonosColumns.UUID + " TEXT,"
                + SonosContract.SonosColumns.ADRESS + " TEXT,"
                + SonosContract.SonosColumns.NAME + " TEXT,"
                + SonosContract.SonosColumns.ICON + " TEXT,"
                + SonosContract.SonosColumns.SSID + " TEXT,"
                + SonosContract.SonosColumns.INVISIBLE + " INTEGER,"
                + SonosContract.SonosColumns.TRANSPORT_STATE + " TEXT DEFAULT " + SonosContract.TransportState.NOT_CONNECTED +","
                + SonosContract.SonosColumns.PLAY_MODE + " TEXT,"
                + SonosContract.SonosColumns.MUTE + " INTEGER,"
                + SonosContract.SonosColumns.VOLUME + " INTEGER,"
                + SonosContract.SonosColumns.CROSSFADE + " INTEGER,"
                + SonosContract.SonosColumns.COORDINATOR + " TEXT,"
                + SonosContract.SonosColumns.TRACK_COUNT + " INTEGER,"
                + SonosContract.SonosColumns.CURRENT_TRACK_NR + " INTEGER,"
                + SonosContract.SonosColumns.CURRENT_TRACK_DURATION + " TEXT,"
                + SonosContract.SonosColumns.CURRENT_TRACK_METADATA + " TEXT,"
                + SonosContract.SonosColumns.CURRENT_TRACK_URI + " TEXT,"
                + SonosContract.SonosColumns.ENQUEUED_TRANSPORT_METADATA + " TEXT, UNIQUE("
                + SonosContract.SonosColumns.UUID + ","
                + SonosContract.SonosColumns.SSID
                + "))"
        );
        createTriggers(db);
    }

    private void createTriggers(SQLiteDatabase db) {
        // After any update to a row, every row whose coordinator equals that row's uuid receives
        // its track duration, track metadata, enqueued metadata, transport state and track URI.
        // For example, when player A turns PLAYING, each player whose coordinator is A also
        // becomes PLAYING with A's current track. The copy happens even when the update changed
        // none of those columns.
        db.execSQL("CREATE TRIGGER " + Triggers.COORDINATOR_TRACK + " AFTER UPDATE ON "
                + Tables.PLAYERS + " BEGIN UPDATE " + Tables.PLAYERS
                + " SET " + SonosContract.SonosColumns.CURRENT_TRACK_DURATION + " = new." + SonosContract.SonosColumns.CURRENT_TRACK_DURATION + ","
                + SonosContract.SonosColumns.CURRENT_TRACK_METADATA + " = new." + SonosContract.SonosColumns.CURRENT_TRACK_METADATA + ","
                + SonosContract.SonosColumns.ENQUEUED_TRANSPORT_METADATA + " = new." + SonosContract.SonosColumns.ENQUEUED_TRANSPORT_METADATA + ","
                + SonosContract.SonosColumns.TRANSPORT_STATE + " = new." + SonosContract.SonosColumns.TRANSPORT_STATE + ","
                + SonosContract.SonosColumns.CURRENT_TRACK_URI + " = new." + SonosContract.SonosColumns.CURRENT_TRACK_URI
                + " WHERE " + Qualified.PLAYER_COORDINATOR + "= new." + SonosContract.SonosColumns.UUID
                + ";"
                + "END;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
