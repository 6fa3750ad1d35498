/*
 * Serves the players table through three URI forms and scopes its data to the current Wi-Fi
 * network. Each request is matched by the UriMatcher, turned into a SelectionBuilder by
 * buildSimpleSelection and run against the database helper. Inserts always stamp the current SSID.
 * Calls flagged with the topology parameter restrict updates to that SSID, turn updates that hit
 * nothing into inserts, and pass the SSID to deletes. Updates and deletes send a notification on
 * the players URI so loaders observing it reload.
 */
package se.zalravia.sonos.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import se.zalravia.sonos.database.SelectionBuilder;
import se.zalravia.sonos.net.NetworkHelper;

/**
 * Content provider for the players of the Sonos system.
 *
 * Player composite key: UUID + Network SSID
 *
 * Players discovered on one network never overwrite players of another network.
 */
public class SonosProvider extends ContentProvider {

    private static final UriMatcher mUriMatcher = buildUriMatcher();

    private SonosDatabase mOpenHelper;
    private NetworkHelper mNetworkHelper;
    private static final int PLAYERS = 100;
    private static final int PLAYERS_ID = 101;
    private static final int PLAYERS_ID_COORDINATOR = 102;

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(SonosContract.CONTENT_AUTHORITY, "players", PLAYERS);
        // "*" matches exactly one segment, so players/abc/coordinator matches only the next
        // pattern.
        matcher.addURI(SonosContract.CONTENT_AUTHORITY, "players/*", PLAYERS_ID);
        matcher.addURI(SonosContract.CONTENT_AUTHORITY, "players/*/coordinator", PLAYERS_ID_COORDINATOR);
        return matcher;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // All operations run in one transaction; if any throws, setTransactionSuccessful is
        // skipped and endTransaction rolls all of them back. The helper hands nested calls the
        // same database, so their writes join this transaction.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // The results so far are passed on, so a later operation can refer back to an
                // earlier one.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);

        if (SonosContract.hasCallerIsTopologyParameter(uri)) {
            // The current SSID is appended as the last argument, so the selection needs one more
            // placeholder than the caller supplies, for example "ssid=?" with an empty args array.
            selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
            selectionArgs[selectionArgs.length - 1] = mNetworkHelper.getNetworkSSID();
        }
        int count = builder.where(selection, selectionArgs).delete(db);

        notifyChange(uri);

        return count;
    }

    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null, false);
    }

    @Override
    public String getType(Uri uri) {
        final int match = mUriMatcher.match(uri);
        switch (match) {
            case PLAYERS:
                return SonosContract.Players.CONTENT_TYPE;
            case PLAYERS_ID:
            case PLAYERS_ID_COORDINATOR:
                return SonosContract.Players.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = mUriMatcher.match(uri);
        switch (match) {
            case PLAYERS: {
                // Any SSID from the caller is replaced by the current network's.
                values.put(SonosContract.SonosColumns.SSID, mNetworkHelper.getNetworkSSID());
                // A duplicate uuid and SSID pair is ignored, so the existing row stays unchanged
                // and the returned URI still names that player.
                db.insertWithOnConflict(SonosDatabase.Tables.PLAYERS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                // Only the new-player URI is notified, and observers of the players URI do not
                // receive it.
                notifyChange(SonosContract.Players.NEW_PLAYER_NOTIFY_URI);
                return SonosContract.Players.buildPlayerUri(values.getAsString(SonosContract.SonosColumns.UUID));
            }
            default: {
                throw new IllegalArgumentException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new SonosDatabase(getContext());
        mNetworkHelper = new NetworkHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        final Cursor cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
        // Lets the returned cursor tell its observers when this URI is notified.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);

        if (SonosContract.hasCallerIsTopologyParameter(uri)) {
            // The caller's selection and args are replaced, not combined; for players/abc the
            // builder's uuid clause still applies, so the update hits abc on the current network
            // only.
            selection = SonosContract.SonosColumns.SSID + "=?";
            selectionArgs = new String[]{mNetworkHelper.getNetworkSSID()};
        }
        final int count = builder.where(selection, selectionArgs).update(db, values);
        // A topology update that matched no row inserts the values instead and still returns 0;
        // the values then need a uuid, since insert builds its result URI from it.
        if (count == 0 && SonosContract.hasCallerIsTopologyParameter(uri)) {
            insert(SonosContract.Players.CONTENT_URI, values);
        } else {
            notifyChange(SonosContract.Players.CONTENT_URI);
        }
        return count;
    }

    private interface SubQuery {
        /**
         * The quoted '?' is plain text, not a bound parameter; buildSimpleSelection replaces it by
         * hand.
         */
        public static final String PLAYER_COORDINATOR_UUID
                = "(SELECT " + SonosContract.SonosColumns.COORDINATOR
                + " FROM " + SonosDatabase.Tables.PLAYERS + " WHERE " + SonosContract.SonosColumns.UUID + "= '?')";
    }

    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        int match = mUriMatcher.match(uri);
        switch (match) {
            case PLAYERS: {
                return builder.table(SonosDatabase.Tables.PLAYERS);
            }
            case PLAYERS_ID: {
                final String playerId = uri.getLastPathSegment();
                return builder.table(SonosDatabase.Tables.PLAYERS)
                        .where(SonosContract.SonosColumns.UUID + "=?", playerId);
            }
            case PLAYERS_ID_COORDINATOR: {
                // The segments are players, id and coordinator, so index 1 is the id.
                final String playerId = uri.getPathSegments().get(1);
                // the id is placed inside a quoted SQL literal, so single quotes are escaped
                final String coordinator = SubQuery.PLAYER_COORDINATOR_UUID.replace("?", playerId.replace("'", "''"));
                // Selects the rows whose uuid is the given player's coordinator: if abc's
                // coordinator is xyz, the xyz rows are returned, and an unknown player gives no
                // rows.
                return builder.table(SonosDatabase.Tables.PLAYERS)
                        .where(SonosContract.SonosColumns.UUID + " = " + coordinator, null);
            }
            default: {
                throw new IllegalArgumentException("Unknown uri: " + uri);
            }
        }
    }

}
