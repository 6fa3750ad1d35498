/*
 * Forwards broadcasts to ActionService. The constants are the intent actions and extra keys that
 * ActionService.onHandleIntent reads.
 */
package se.zalravia.sonos.api.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {

	public static final String ACTION_PLAY = "se.zalravia.sonos.ACTION_PLAY";
	public static final String ACTION_NEXT = "se.zalravia.sonos.ACTION_NEXT";
	public static final String ACTION_PREVIOUS = "se.zalravia.sonos.ACTION_PREVIOUS";
	public static final String ACTION_PAUSE = "se.zalravia.sonos.ACTION_PAUSE";
	public static final String ACTION_SET_VOLUME = "se.zalravia.sonos.ACTION_SET_VOLUME";
	public static final String ACTION_SET_RELATIVE_VOLUME = "se.zalravia.sonos.ACTION_SET_RELATIVE_VOLUME";
	public static final String ACTION_SET_MUTE = "se.zalravia.sonos.ACTION_SET_MUTE";
	public static final String ACTION_SET_PLAY_MODE = "se.zalravia.sonos.ACTION_SET_PLAY_MODE";
	public static final String ACTION_SET_CROSSFADE_MODE = "se.zalravia.sonos.ACTION_SET_CROSSFADE_MODE";
	public static final String ACTION_CLEAR_QUEUE = "se.zalravia.sonos.ACTION_CLEAR_QUEUE";

	/**
	 * ActionService treats a value above 0 as raising the volume; 0, negative or a missing extra
	 * lowers it.
	 */
	public static final String EXTRA_VOLUME_DIR = "volume_dir";
	/**
	 * Every action needs this extra, because ActionService looks up the player and coordinator
	 * addresses from it.
	 */
	public static final String EXTRA_PLAYER_UUID = "player_uuid";
	public static final String EXTRA_VOLUME = "volume";
	public static final String EXTRA_MUTE = "mute";
	public static final String EXTRA_CROSSFADE = "crossfade";
	public static final String EXTRA_PLAY_MODE = "mode";

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Reuses the same intent, keeping its action and extras, but makes it explicit for
		// ActionService so the service does the network work instead of the receiver.
		intent.setClass(context, ActionService.class);
		context.startService(intent);
	}

}
