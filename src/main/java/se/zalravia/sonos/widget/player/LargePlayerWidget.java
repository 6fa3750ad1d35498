/*
 * Extends the small player widget with a zone icon, a separate track line and a divider, and makes
 * the zone panel send a page-player broadcast carrying the widget id. Colours and the divider flag
 * come from the same per-widget configuration the base class reads.
 */
package se.zalravia.sonos.widget.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import se.zalravia.sonos.R;
import se.zalravia.sonos.api.model.SonosPlayer;
import se.zalravia.sonos.api.model.Track;
import se.zalravia.sonos.app.AbsWidgetReceiver;
import se.zalravia.sonos.widget.WidgetConfiguration;

public class LargePlayerWidget extends PlayerWidget {
	
	public static final String KEY_CONFIG_DIVIDER = "divider";

	public LargePlayerWidget(int appWidgetId, String player) {
		super(appWidgetId, player);
	}

	@Override
	public RemoteViews getRemoteViews(Context context, SonosPlayer player) {
		// The base views are built first. Setting metaData below, when a track line is shown,
		// overwrites the formatted text the base class put there.
		final RemoteViews remoteViews = super.getRemoteViews(context, player);
		final WidgetConfiguration config = WidgetConfiguration.obtainConfig(context,getAppWidgetId());
		
		remoteViews.setInt(R.id.zoneImage, "setColorFilter",getContentColor(config));
		remoteViews.setTextColor(R.id.track, getContentColor(config));
		// A true stored "divider" flag hides the divider; false or unset shows it.
		remoteViews.setViewVisibility(R.id.divider, 
				config.getBoolean(KEY_CONFIG_DIVIDER) ? View.GONE : View.VISIBLE);
		
		if(player == null){
			remoteViews.setImageViewResource(R.id.zoneImage, R.drawable.zb_ic_unnamedzone);
			// With no player the track line is hidden and metaData keeps the "Player not found"
			// text set by the base class.
			remoteViews.setViewVisibility(R.id.track, View.GONE);
		} else {
			remoteViews.setImageViewResource(R.id.zoneImage, player.icon);
			final Track track = player.track;
			// As in formatMetaData: while connecting or not connected, or unless both creator and
			// title are present, the track line is hidden and metaData keeps the base text.
			if (TextUtils.equals(player.transport, "CONNECTING") || TextUtils.equals(player.transport, "NOT_CONNECTED")
					|| TextUtils.isEmpty(track.getCreator()) || TextUtils.isEmpty(track.getTitle())) {
				remoteViews.setViewVisibility(R.id.track, View.GONE);
			} else {
				// The creator goes on the metaData line and the title on the track line, the
				// reverse of the "title - creator" order in formatMetaData.
				remoteViews.setTextViewText(R.id.metaData, track.getCreator());
				remoteViews.setTextViewText(R.id.track, track.getTitle());
				remoteViews.setViewVisibility(R.id.track, View.VISIBLE);
			}
		}
		
		setOnPagePlayerPendingIntent(context, remoteViews);

		return remoteViews;
	}

	protected void setOnPagePlayerPendingIntent(Context context,
			final RemoteViews remoteViews) {
		Intent pagePlayer = new Intent(context, AbsWidgetReceiver.class);
		pagePlayer.setAction("se.zalravia.sonos.PAGE_PLAYER");
		// The id-bearing data URI makes each widget's intent distinct, so with request code 0 and
		// FLAG_UPDATE_CURRENT one widget's PendingIntent does not take over another's extras.
		pagePlayer.setData(Uri.parse("appWidgetId: "+ getAppWidgetId()));
		pagePlayer.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
		PendingIntent pagePlayerPending = PendingIntent.getBroadcast(context, 0,
				pagePlayer, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.zonePanel, pagePlayerPending);
	}

	/**
	 * The base getRemoteViews inflates this layout, so it must contain every id the base sets as
	 * well as zoneImage, track, divider and zonePanel.
	 */
	@Override
	protected int getLayout(){
		return R.layout.widget_large;
	}

}
