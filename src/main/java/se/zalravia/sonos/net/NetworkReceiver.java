/*
 * Turns Wi-Fi network state broadcasts into two callbacks for one listener: register stores the
 * listener and subscribes this receiver to NETWORK_STATE_CHANGED_ACTION, and onReceive calls back
 * only when the attached NetworkInfo reports connected or disconnected.
 */
package se.zalravia.sonos.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Tells its listener when Wi-Fi connects or disconnects.
 */
public class NetworkReceiver extends BroadcastReceiver {

	public interface OnNetworkChangeListener {
		void onNetworkConnected();

		void onNetworkDisconnected();
	}

	private final Context			mContext;
	private OnNetworkChangeListener	mListener;

	public NetworkReceiver(final Context context) {
		mContext = context;
	}

	/**
	 * The listener is stored before registering, so a broadcast delivered right away finds it set.
	 */
	public void register(final OnNetworkChangeListener listener) {
		mListener = listener;
		mContext.registerReceiver(this, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		// States between connected and disconnected are ignored
		if (info != null && mListener != null) {
			// Connected is tested first, and in-between states such as connecting or disconnecting
			// call nothing.
			if (info.isConnected()) {
				mListener.onNetworkConnected();
			} else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
				mListener.onNetworkDisconnected();
			}
		}
	}

}
