package se.zalravia.sonos.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

/**
 * Tells its listener when the screen turns on or off.
 */
public class ScreenReceiver extends BroadcastReceiver {

	public interface OnScreenStateChangeListener {
		void onScreenOn();

		void onScreenOff();
	}

	private final Context				mContext;
	private OnScreenStateChangeListener	mListener;

	public ScreenReceiver(final Context context) {
		mContext = context;
	}

	/**
	 * The screen broadcasts reach only receivers registered at run time, not those of the manifest.
	 */
	public void register(final OnScreenStateChangeListener listener) {
		mListener = listener;
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mContext.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (mListener != null) {
			if (TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
				mListener.onScreenOn();
			} else if (TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
				mListener.onScreenOff();
			}
		}
	}

}
