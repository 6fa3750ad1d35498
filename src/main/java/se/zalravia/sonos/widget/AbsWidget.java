/*
 * Holds one home-screen widget's id and the player identifier it is bound to, and leaves building
 * its views to subclasses.
 */
package se.zalravia.sonos.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RemoteViews;

import se.zalravia.sonos.api.model.SonosPlayer;
import se.zalravia.sonos.api.model.Track;

public abstract class AbsWidget {

	private final int mAppWidgetId;
	private String mUUID;

	public AbsWidget(int appWidgetId, String player) {
		mAppWidgetId = appWidgetId;
		mUUID = player;
	}

	public final int getAppWidgetId() {
		return mAppWidgetId;
	}

	public final String getPlayer() {
		return mUUID;
	}

	public final void setPlayer(String player) {
		mUUID = player;
	}

	public abstract RemoteViews getRemoteViews(Context context, SonosPlayer player);

	/**
	 * Connection states win over track data. CONNECTING gives "Connecting..." whatever the track
	 * holds, and NOT_CONNECTED gives "Not connected". A track missing creator or title gives "[No
	 * Music]". Otherwise title "A" and creator "B" give "A - B". player must be non-null, and its
	 * track is read only when neither connection state applies.
	 */
	public String formatMetaData(SonosPlayer player) {
		Track track = player.track;
		return TextUtils.equals(player.transport, "CONNECTING") 
				? "Connecting..." 
				: TextUtils.equals(player.transport, "NOT_CONNECTED") 
					? "Not connected" 
					: TextUtils.isEmpty(track.getCreator())
						|| TextUtils.isEmpty(track.getTitle()) 
							? "[No Music]"
							: track.getTitle() + " - " + track.getCreator();
	}

}
