/*
 * Turns each intent into one or more Action objects and POSTs them as SOAP requests to players
 * found through the Players content provider. As an IntentService, it handles intents one at a
 * time on a worker thread. Addresses are resolved from the player UUID extra before dispatch.
 * Play, next, pause, previous and play mode go to the coordinator; the other actions go to the
 * player itself.
 */
package se.zalravia.sonos.api.action;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import se.zalravia.sonos.provider.SonosContract;

public class ActionService extends IntentService {

	private ActionStringBuilder mBuilder;

	public ActionService() {
		super("ActionService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBuilder = new ActionStringBuilder();
	}

	@Override
	public void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		final String playerId = intent.getStringExtra(ActionReceiver.EXTRA_PLAYER_UUID);
		// Both lookups run for every intent, even when only one address is used; an unknown action
		// does the lookups and sends nothing.
		final String coordinatorAdress = getCoordinatorAdress(playerId);
		final String playerAdress = getPlayerAdress(playerId);
		if (TextUtils.equals(action, ActionReceiver.ACTION_PLAY)) {
			execute(new PlayAction(coordinatorAdress));
		} else if (TextUtils.equals(action, ActionReceiver.ACTION_NEXT)) {
			execute(new NextAction(coordinatorAdress));
		} else if (TextUtils.equals(action, ActionReceiver.ACTION_PAUSE)) {
			execute(new PauseAction(coordinatorAdress));
		} else if (TextUtils.equals(action, ActionReceiver.ACTION_PREVIOUS)) {
			execute(new PreviousAction(coordinatorAdress));
		} else if (TextUtils.equals(action, ActionReceiver.ACTION_CLEAR_QUEUE)) {
			execute(new SetAVTransportURIAction(playerAdress, playerId));
		} else if (TextUtils.equals(action, ActionReceiver.ACTION_SET_CROSSFADE_MODE)) {
			boolean crossfade = intent.getBooleanExtra(ActionReceiver.EXTRA_CROSSFADE, false);
			execute(new SetCrossfadeAction(playerAdress, crossfade));
		} else if (TextUtils.equals(action, ActionReceiver.ACTION_SET_PLAY_MODE)) {
			String mode = intent.getStringExtra(ActionReceiver.EXTRA_PLAY_MODE);
			execute(new SetPlayModeAction(coordinatorAdress, mode));
		} else if (TextUtils.equals(action, ActionReceiver.ACTION_SET_MUTE)) {
			boolean mute = intent.getBooleanExtra(ActionReceiver.EXTRA_MUTE, false);
			execute(new SetMuteAction(playerAdress, mute));
		} else if (TextUtils.equals(action, ActionReceiver.ACTION_SET_RELATIVE_VOLUME)) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// The step is stored as a string preference, so a non-numeric value throws
			// NumberFormatException. Example: "5" with a positive direction sends +5, otherwise
			// -5.
			int volume = Integer.valueOf(pref.getString("pref_vol", "5"));
			boolean increase = intent.getIntExtra(ActionReceiver.EXTRA_VOLUME_DIR, 0) > 0;
			boolean vgroup = pref.getBoolean("pref_key_group_vol", false);
			if (vgroup) {
				// With group volume on, every distinct address whose coordinator column equals
				// this player's UUID gets the same relative step.
				String[] memberAdresses = getMemberAdresses(playerId);
				for (String adress : memberAdresses) {
					execute(new SetRelativeVolumeAction(adress, increase ? volume : -volume));
				}
			} else {
				execute(new SetRelativeVolumeAction(playerAdress,
						increase ? volume : -volume));
			}
		} else if (TextUtils.equals(action, ActionReceiver.ACTION_SET_VOLUME)) {
			int volume = intent.getIntExtra(ActionReceiver.EXTRA_VOLUME, 0);
			execute(new SetVolumeAction(playerAdress, volume));
		}
	}

	public String[] getMemberAdresses(String coordinator) {
		Cursor cursor = getContentResolver().query(
				SonosContract.Players.CONTENT_URI, new String[] { "DISTINCT (adress)" }, "coordinator=?",
				new String[] { coordinator }, null);
		// The array is sized from the row count and filled by cursor position, so each row lands
		// at its own index.
		String[] retval = new String[cursor.getCount()];
		while (cursor.moveToNext()) {
			retval[cursor.getPosition()] = cursor.getString(0);
		}
		cursor.close();
		return retval;
	}

	public String getCoordinatorAdress(String player) {
		Cursor cursor = getContentResolver().query(
				SonosContract.Players.buildPlayerCoordinatorUri(player), new String[] { "adress" }, null, null, null);
		try {
			// Returns the first row's address, or null when no row matches; the finally block
			// closes the cursor on both paths.
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public String getPlayerAdress(String player) {
		Cursor cursor = getContentResolver().query(
				SonosContract.Players.buildPlayerUri(player), new String[] { "adress" }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public void execute(Action action) {
		try {
			HttpPost httpPost = new HttpPost("http://" + action.getAdress() + ":1400"
					+ action.getControlUrl());
			// The header joins service type and action with '#', for example
			// "urn:schemas-upnp-org:service:AVTransport:1#Play".
			httpPost.setHeader("SOAPAction", action.getServiceType() + "#"
					+ action.getAction());
			httpPost.setEntity(new StringEntity(mBuilder.buildAction(action), "UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParameters = httpClient.getParams();
			// A new client is made per request, with 20-second connect and read timeouts.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20 * 1000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20 * 1000);
			httpClient.execute(httpPost);
			httpClient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
