/*
 * Builds the small player widget's RemoteViews from the per-widget configuration and the current
 * SonosPlayer. A stored mode flag picks between previous/play-pause/next buttons and
 * settings/volume buttons. Each button is wired to a broadcast carrying the player's uuid. Album
 * art is loaded from a per-widget cache file, and an AlbumArtIntentService fetch is started when
 * that file is missing. Subclasses change the layout through getLayout and adjust the views after
 * this class builds them.
 */
package se.zalravia.sonos.widget.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import se.zalravia.sonos.util.BitmapUtil;

import java.io.File;

import se.zalravia.sonos.R;
import se.zalravia.sonos.api.action.ActionReceiver;
import se.zalravia.sonos.api.model.SonosPlayer;
import se.zalravia.sonos.app.AbsWidgetReceiver;
import se.zalravia.sonos.content.AlbumArtIntentService;
import se.zalravia.sonos.content.Cache;
import se.zalravia.sonos.widget.AbsWidget;
import se.zalravia.sonos.widget.WidgetConfiguration;

public class PlayerWidget extends AbsWidget {
	
	public static final String KEY_CONFIG_ALBUM = "album";
	public static final String KEY_CONFIG_NAME = "name";
	/**
	 * When true, the action buttons act as playback controls; otherwise they act as settings and
	 * volume controls.
	 */
	public static final String KEY_STATE_PLAYBACK = "state";
	/**
	 * Both colour keys use -1 as "unset", which the getters map to defaults.
	 */
	private static final String KEY_CONFIG_COLOR_BG = "bg";
	private static final String KEY_CONFIG_COLOR_CONTENT = "content";
	
	public PlayerWidget(int appWidgetId, String player) {
		super(appWidgetId, player);
	}

	/**
	 * Colours are set first, then visibility, then buttons and click targets by player presence
	 * and mode, then album art and content clicks. With a null player all three action buttons
	 * open configuration, and in that case the playback icon is always the play icon.
	 */
	public RemoteViews getRemoteViews(Context context, SonosPlayer player) {
		final WidgetConfiguration config = WidgetConfiguration.obtainConfig(context,getAppWidgetId());
		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayout());
		remoteViews.setInt(R.id.background,"setBackgroundColor", getBackgroundColor(config));
		remoteViews.setInt(R.id.actionLeft, "setColorFilter", getContentColor(config));
		remoteViews.setInt(R.id.actionCenter, "setColorFilter", getContentColor(config));
		remoteViews.setInt(R.id.actionRight, "setColorFilter", getContentColor(config));
		remoteViews.setTextColor(R.id.title, getContentColor(config));
		remoteViews.setTextColor(R.id.metaData, getContentColor(config));
		
		// The zone name is forced visible when no player was found, even if the name option is
		// off.
		final boolean showName = config.getBoolean(KEY_CONFIG_NAME) ||player == null;
		remoteViews.setViewVisibility(R.id.title, showName ? View.VISIBLE : View.GONE);
		remoteViews.setViewVisibility(R.id.albumArt, config.getBoolean(KEY_CONFIG_ALBUM) ? View.VISIBLE : View.GONE);
		final boolean isPlayback = config.getBoolean(KEY_STATE_PLAYBACK);
		if (player == null) {
			remoteViews.setTextViewText(R.id.metaData, "Player not found");
			if (isPlayback) {
				setPlaybackState(remoteViews, false);
			} else {
				setVolumeState(remoteViews);
			}
			setConfigureIntent(context, remoteViews, R.id.actionLeft);
			setConfigureIntent(context, remoteViews, R.id.actionCenter);
			setConfigureIntent(context, remoteViews, R.id.actionRight);
		} else {
			remoteViews.setTextViewText(R.id.metaData, formatMetaData(player));
			remoteViews.setTextViewText(R.id.title, player.topology.getName());
			if (isPlayback) {
				// Only the exact transport "PLAYING" shows the pause icon; any other state shows
				// play.
				final boolean isPlaying = TextUtils.equals(player.transport, "PLAYING");
				setPlaybackState(remoteViews,isPlaying);
				setOnClickPlaybackIntents(context, remoteViews, player);
			} else {
				setVolumeState(remoteViews);
				setOnClickVolumeIntents(context, remoteViews, player);
			}
		}
		
		// With album art turned off the view is hidden and no cache lookup or fetch happens.
		if(config.getBoolean(KEY_CONFIG_ALBUM)){
			updateAlbumArt(context, player, remoteViews);
		}
		setOnContentClickIntents(context, remoteViews);
		return remoteViews;
	}

	protected void setVolumeState(RemoteViews remoteViews){
		remoteViews.setImageViewResource(R.id.actionLeft, R.drawable.ic_btn_settings);
		remoteViews.setImageViewResource(R.id.actionCenter, R.drawable.ic_btn_vol_down);
		remoteViews.setImageViewResource(R.id.actionRight, R.drawable.ic_btn_vol_up);
	}
	
	protected void setPlaybackState(RemoteViews remoteViews, boolean isPlaying) {
		remoteViews.setImageViewResource(R.id.actionLeft, R.drawable.ic_btn_prev);
		remoteViews.setImageViewResource(R.id.actionCenter,isPlaying ? R.drawable.ic_btn_pause : R.drawable.ic_btn_play);
		remoteViews.setImageViewResource(R.id.actionRight, R.drawable.ic_btn_next);
	}

	protected int getLayout() {
		return R.layout.widget_small;
	}

	/**
	 * The album art opens the launch intent for package com.sonos.acr only when the package
	 * manager returns one; otherwise no album click is set here. The meta panel sends a SET_STATE
	 * broadcast for this widget.
	 */
	public void setOnContentClickIntents(Context context,RemoteViews remoteViews) 
	{
		final PackageManager packageManager = context.getPackageManager();
		final Intent sonosApp = packageManager.getLaunchIntentForPackage("com.sonos.acr");
		if(sonosApp != null){
			sonosApp.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, sonosApp, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.albumArt, pendingIntent);
		}
		
		Intent setState = new Intent(context, AbsWidgetReceiver.class);
		setState.setAction("se.zalravia.sonos.SET_STATE");
		setState.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
		setState.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, setState, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.metaPanel, pendingIntent);
		
	}

	/**
	 * Attaches a CONFIGURE broadcast for this widget to whichever view id is passed, so the same
	 * intent can back several buttons.
	 */
	protected void setConfigureIntent(Context context,RemoteViews remoteViews, int id) {
		Intent intent = new Intent(context, AbsWidgetReceiver.class);
		intent.setAction("se.zalravia.sonos.CONFIGURE");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
		intent.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
		PendingIntent configurePending = PendingIntent.getBroadcast(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(id, configurePending);
	}
	
	/**
	 * The left button always opens configuration. Both volume intents share an action and
	 * receiver, so their different data URIs are what keep them from collapsing into one
	 * PendingIntent. Without those URIs, FLAG_UPDATE_CURRENT would overwrite volume_dir and both
	 * buttons would step the same way.
	 */
	public void setOnClickVolumeIntents(Context context, RemoteViews remoteViews,SonosPlayer player) {
		setConfigureIntent(context, remoteViews, R.id.actionLeft);

		if (player != null) {
			Intent volDown = new Intent(context, ActionReceiver.class);
			volDown.setAction("se.zalravia.sonos.ACTION_SET_RELATIVE_VOLUME");
			volDown.setData(Uri.parse("appWidgetId_vol_down: " + getAppWidgetId()));
			volDown.putExtra("player_uuid", player.uuid);
			volDown.putExtra("volume_dir", -1);
			PendingIntent volDownPending = PendingIntent.getBroadcast(context, 0, volDown, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.actionCenter, volDownPending);

			Intent volUp = new Intent(context, ActionReceiver.class);
			volUp.setAction("se.zalravia.sonos.ACTION_SET_RELATIVE_VOLUME");
			volUp.setData(Uri.parse("appWidgetId_vol_up: " + getAppWidgetId()));
			volUp.putExtra("player_uuid", player.uuid);
			volUp.putExtra("volume_dir", 1);
			PendingIntent volUpPending = PendingIntent.getBroadcast(context, 0, volUp, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.actionRight, volUpPending);
		}
	}

	/**
	 * player must be non-null. These three intents differ by action, so they can share one data
	 * URI.
	 */
	public void setOnClickPlaybackIntents(Context context, RemoteViews remoteViews, SonosPlayer player) {
		Intent previous = new Intent(context, ActionReceiver.class);
		previous.setAction("se.zalravia.sonos.ACTION_PREVIOUS");
		previous.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
		previous.putExtra("player_uuid", player.uuid);
		PendingIntent previousPending = PendingIntent.getBroadcast(context, 0,previous, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.actionLeft, previousPending);

		final boolean isPlaying = TextUtils.equals(player.transport, "PLAYING");
		Intent playPause = new Intent(context, ActionReceiver.class);
		// The centre action follows the current state: a playing player gets PAUSE and any other
		// state gets PLAY.
		playPause.setAction(isPlaying ? "se.zalravia.sonos.ACTION_PAUSE" : "se.zalravia.sonos.ACTION_PLAY");
		playPause.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
		playPause.putExtra("player_uuid", player.uuid);
		PendingIntent playPausePending = PendingIntent.getBroadcast(context, 0,playPause, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.actionCenter, playPausePending);

		Intent next = new Intent(context, ActionReceiver.class);
		next.setAction("se.zalravia.sonos.ACTION_NEXT");
		next.setData(Uri.parse("appWidgetId: " + getAppWidgetId()));
		next.putExtra("player_uuid", player.uuid);
		PendingIntent nextPending = PendingIntent.getBroadcast(context, 0,next, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.actionRight, nextPending);
	}

	protected void updateAlbumArt(Context context, SonosPlayer player,RemoteViews remoteViews) {
		if (player == null || TextUtils.isEmpty(player.track.getAlbumArt())) {
			setAlbumArt(context, remoteViews, null);
		} else {
			final String albumUrl = player.track.getAlbumArt();
			final String url = "http://"+ player.topology.getAdress()+ ":1400"+ albumUrl;
			File albumArtFile = new Cache(context).openFile(getAppWidgetId(),url);
			// A cache miss shows the placeholder now and starts the fetch service with the URL and
			// widget id.
			if(albumArtFile.exists()){
				setAlbumArt(context, remoteViews, albumArtFile);
			}else{
				setAlbumArt(context, remoteViews, null);
				Intent fetchAlbumArt = new Intent(context, AlbumArtIntentService.class);
				fetchAlbumArt.setData(Uri.parse(url));
				fetchAlbumArt.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
				context.startService(fetchAlbumArt);
			}
		}
	}

	/**
	 * The file is scaled to the album_art_min_size dimension in both directions. A null bitmap
	 * leaves the view's current image unchanged, and any exception falls back to the placeholder.
	 * Setting the colour filter to 0 clears the tint the placeholder applies.
	 */
	protected void setAlbumArt(Context context, RemoteViews remoteViews, File albumFile) {
		if (albumFile == null) {
			setAlbumPlaceholder(context, remoteViews);
		} else {
			try {
				int minSize = context.getResources().getDimensionPixelSize(R.dimen.album_art_min_size);
				final Bitmap bitmap = BitmapUtil.scale(albumFile, minSize, minSize);
				if (bitmap != null) {
					remoteViews.setBitmap(R.id.albumArt, "setImageBitmap",bitmap);
					remoteViews.setInt(R.id.albumArt, "setColorFilter",0);
				}
			} catch (Exception e) {
				setAlbumPlaceholder(context, remoteViews);
			}
		}
	}

	/**
	 * The empty-album drawable is tinted with the content colour so it matches the buttons and
	 * text.
	 */
	protected void setAlbumPlaceholder(Context context, RemoteViews remoteViews) {
		WidgetConfiguration config = WidgetConfiguration.obtainConfig(context, getAppWidgetId());
		remoteViews.setImageViewResource(R.id.albumArt,R.drawable.album_empty);
		remoteViews.setInt(R.id.albumArt, "setColorFilter", getContentColor(config));
	}
	
	/**
	 * An unset (-1) background falls back to 0x64000000, black with alpha 0x64.
	 */
	public int getBackgroundColor(WidgetConfiguration config){
		int backgroundColor = config.getInt(KEY_CONFIG_COLOR_BG);
		if(backgroundColor == -1){
			backgroundColor = 0x64000000;
		}
		return backgroundColor;
	}
	
	public void setBackgroundColor(WidgetConfiguration config , int backgroundColor){
		config.setInt(KEY_CONFIG_COLOR_BG, backgroundColor);
	}
	
	/**
	 * An unset (-1) content colour falls back to the parsed default.
	 */
	public int getContentColor(WidgetConfiguration config){
		final int contentColor = config.getInt(KEY_CONFIG_COLOR_CONTENT);
		return contentColor == -1 ? Color.parseColor("#FFEDE5E4") : contentColor;
	}
	
	public void setContentColor(WidgetConfiguration config , int contentColor){
		config.setInt(KEY_CONFIG_COLOR_CONTENT, contentColor);
	}
}
