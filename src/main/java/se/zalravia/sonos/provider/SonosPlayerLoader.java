/*
 * Loads the player list off the main thread and reloads it whenever the players URI, or any URI
 * below it, is notified. Rows come from the provider's players URI and are turned into player
 * objects by PlayerLoader.
 */
package se.zalravia.sonos.provider;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.List;

import se.zalravia.sonos.api.model.PlayerLoader;
import se.zalravia.sonos.api.model.SonosPlayer;

public class SonosPlayerLoader extends AsyncTaskLoader<List<SonosPlayer>> {

    private Loader<List<SonosPlayer>>.ForceLoadContentObserver mObserver;
    private String mSelection;
    private String[] mSelectionArgs;

    public SonosPlayerLoader(Context context) {
        super(context);
        // The observer forces a new load when the observed content changes.
        mObserver = new Loader.ForceLoadContentObserver();
    }

    public SonosPlayerLoader(Context context,
                             String selection,
                             String[] selectionArgs) {
        this(context);
        mSelection = selection;
        mSelectionArgs = selectionArgs;
    }

    @Override
    protected void onStartLoading() {
        getContext().getContentResolver().registerContentObserver(
                SonosContract.Players.CONTENT_URI, true, mObserver);
        // Each start loads afresh rather than returning an earlier result.
        forceLoad();
    }

    @Override
    public List<SonosPlayer> loadInBackground() {
        // Without a caller selection only visible rows, invisible=0, are loaded; rows are ordered
        // by SSID and then by name.
        Cursor cursor = getContext().getContentResolver().query(SonosContract.Players.CONTENT_URI,
                null,
                mSelection != null ? mSelection : SonosContract.Players.INVISIBLE + "=0",
                mSelectionArgs,
                SonosContract.Players.SSID + "," + SonosContract.Players.NAME
        );
        try {
            // The cursor is closed even when the conversion throws, after PlayerLoader has read
            // it.
            return new PlayerLoader().loadPlayers(cursor);
        } finally {
            cursor.close();
        }
    }

    @Override
    protected void onStopLoading() {
        // Each start registers the observer again, so each stop unregisters it.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }

    @Override
    protected void onAbandon() {
        // An abandoned loader stops observing, so later changes no longer trigger loads.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        super.onAbandon();
    }

}
