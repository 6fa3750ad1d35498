/*
 * Handles widget broadcasts that carry an app widget id, and ignores any intent that lacks one.
 * Each recognised action is dispatched to a handler that works through the application object,
 * which holds the attached widgets and redraws them. The handlers can assign a given player, step
 * to the next visible player on the current network, toggle a stored state flag, or open the
 * widget's configuration activity. The two handlers that change the player also send a save
 * broadcast after the redraw, while the state toggle does not.
 */
package se.zalravia.sonos.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.List;

import se.zalravia.sonos.api.model.PlayerLoader;
import se.zalravia.sonos.api.model.SonosPlayer;
import se.zalravia.sonos.net.NetworkHelper;
import se.zalravia.sonos.provider.SonosContract;
import se.zalravia.sonos.widget.AbsWidget;
import se.zalravia.sonos.widget.WidgetConfiguration;

public class AbsWidgetReceiver extends BroadcastReceiver {
	public static final String ACTION_PAGE_PLAYER = "se.zalravia.sonos.PAGE_PLAYER";
	public static final String ACTION_CONFIGURE = "se.zalravia.sonos.CONFIGURE";
	public static final String ACTION_SET_PLAYER = "se.zalravia.sonos.SET_PLAYER";
	public static final String ACTION_SET_STATE = "se.zalravia.sonos.SET_STATE";

	public static final String EXTRA_APP_WIDGET_ID = "appWidgetId";
	public static final String EXTRA_PLAYER_UUID = "player_uuid";

	private static final int INVALID_APP_WIDGET_ID = -1;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The default of -1 marks a missing extra, and that case skips all dispatch.
		final int widget = intent.getIntExtra(EXTRA_APP_WIDGET_ID, INVALID_APP_WIDGET_ID);
		if (widget != INVALID_APP_WIDGET_ID) {
			final String action = intent.getAction();
			// The cast requires the manifest's application class to be AppWidgetApplication, or it
			// throws ClassCastException.
			final AppWidgetApplication app = (AppWidgetApplication) context.getApplicationContext();

			if (TextUtils.equals(action, ACTION_SET_PLAYER)) {
				final String player = intent.getStringExtra(EXTRA_PLAYER_UUID);
				setActivePlayer(app, widget, player);
			} else if (TextUtils.equals(action, ACTION_SET_STATE)) {
				onChangeState(widget, app);
			} else if (TextUtils.equals(action, ACTION_CONFIGURE)) {
				onConfigureWidget(context, widget);
			} else if (TextUtils.equals(action, ACTION_PAGE_PLAYER)) {
				onPagePlayer(widget, app);
			}
		}
	}

	/**
	 * Steps to the player after the widget's current one, in name order, among the visible players
	 * on the current SSID.
	 */
	protected void onPagePlayer(final int appWidgetId, final AppWidgetApplication app) {
		final AbsWidget widget = app.getWidgetById(appWidgetId);
		if (widget != null) {
			final Cursor cursor = app.getContentResolver().query(SonosContract.Players.CONTENT_URI,
					null, "ssid=? AND invisible=0", new String[] { new NetworkHelper(app).getNetworkSSID() }, "name");
			final List<SonosPlayer> players = new PlayerLoader().loadPlayers(cursor);
			cursor.close();

			// With no players, nothing changes and the widget is not redrawn or saved.
			if (players.size() != 0) {
				boolean found = false;
				boolean didChange = false;
				// The loop picks the entry right after the current one. With players A, B and C
				// and current B, it picks C; with current C, or a player not in the list, the loop
				// ends without a change and the code falls back to A.
				for (final SonosPlayer player : players) {
					if (TextUtils.equals(player.uuid, widget.getPlayer())) {
						found = true;
					} else if (found) {
						didChange = true;
						widget.setPlayer(player.uuid);
						break;
					}
				}
				if (!didChange) {
					widget.setPlayer(players.get(0).uuid);
				}

				app.refreshWidget(widget);
				sendSaveBroadcast(app);
			}
		}
	}

	/**
	 * Flips the widget's "state" boolean in its configuration and redraws by id, without a save
	 * broadcast.
	 */
	protected void onChangeState(final int widget, final AppWidgetApplication app) {
		final WidgetConfiguration config = WidgetConfiguration.obtainConfig(app, widget);
		config.flipBoolean("state");

		app.refreshWidget(widget);
	}

	/**
	 * Start widget configuration activity.
	 * 
	 * @param context
	 *            The context used for sending the intent.
	 * @param appWidgetId
	 *            The appWidgetId of the widget to be configured
	 */
	private void onConfigureWidget(final Context context, final int appWidgetId) {
		// Reads the configure component declared in the widget's provider info, so the activity
		// opened is whatever that provider registers.
		final AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);

		final Intent intent = new Intent();
		intent.setComponent(info.configure);
		intent.putExtra(EXTRA_APP_WIDGET_ID, appWidgetId);
		// The new-task flag is needed because a receiver's context is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

	/**
	 * A null or empty uuid, or an id with no attached widget, is ignored with no redraw and no
	 * save.
	 */
	public void setActivePlayer(final AppWidgetApplication app, final int appWidgetId, final String player) {
		final AbsWidget widget = app.getWidgetById(appWidgetId);
		if (widget != null) {
			if (!TextUtils.isEmpty(player)) {
				widget.setPlayer(player);
				app.refreshWidget(widget);

				sendSaveBroadcast(app);
			}
		}
	}

	/**
	 * Announces that widget settings changed so a listener for this action can persist them.
	 */
	public void sendSaveBroadcast(final Context context) {
		context.sendBroadcast(new Intent("se.zalravia.sonos.ACTION_SAVE"));
	}
}
