/*
 * Application object that keeps the attached widgets, redraws them from the players content
 * provider, and starts or stops the event service as network and screen state change. A redraw
 * reads the widget's player row on the calling thread, builds RemoteViews, and posts the update to
 * the main looper. A content observer on a background HandlerThread waits one second after the
 * last change to the players data, then redraws every attached widget. The high-performance
 * preference decides whether screen-off holds a partial wake lock or stops the event service.
 * Startup broadcasts a restore action after the receivers, handler and loader are ready.
 */
package se.zalravia.sonos.app;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.bugsense.trace.BugSenseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.zalravia.sonos.api.event.EventService;
import se.zalravia.sonos.api.model.PlayerLoader;
import se.zalravia.sonos.api.model.SonosPlayer;
import se.zalravia.sonos.net.NetworkHelper;
import se.zalravia.sonos.net.NetworkReceiver;
import se.zalravia.sonos.provider.SonosContract;
import se.zalravia.sonos.widget.AbsWidget;

public final class AppWidgetApplication extends Application implements NetworkReceiver.OnNetworkChangeListener,
		ScreenReceiver.OnScreenStateChangeListener, ServiceConnection {
	private PowerManager.WakeLock mWakeLock;

	private Handler mRemoteViewHandler;
	private Handler mObserverHandler;
	private Looper mObserverLooper;
	private AppWidgetManager mAppWidgetManager;

	private NetworkHelper mNetworkHelper;
	private NetworkReceiver mNetworkReceiver;
	private ScreenReceiver mScreenReceiver;

	private EventService mService;
	private boolean mIsBound = false;

	private PlayerLoader mLoader;

	/**
	 * A copy-on-write list lets the observer thread iterate while broadcast handlers add or remove
	 * widgets, with no ConcurrentModificationException.
	 */
	private final List<AbsWidget> mActiveWidgets = new CopyOnWriteArrayList<AbsWidget>();

	@Override
	public void onCreate() {
		super.onCreate();
		mNetworkHelper = new NetworkHelper(this);

		mNetworkReceiver = new NetworkReceiver(this);
		mNetworkReceiver.register(this);

		mScreenReceiver = new ScreenReceiver(this);
		mScreenReceiver.register(this);

		mRemoteViewHandler = new Handler(Looper.getMainLooper());
		mAppWidgetManager = AppWidgetManager.getInstance(this);
		mLoader = new PlayerLoader();

		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		// Sent before the observer starts, so refreshes caused by widgets attached in reply run on
		// the calling thread.
		sendBroadcast(new Intent("se.zalravia.sonos.ACTION_RESTORE"));

		startObserver();
	}

	private void startObserver() {
		final HandlerThread thread = new HandlerThread("SonosWidget:" + this.getClass().getSimpleName());
		thread.start();
		mObserverLooper = thread.getLooper();
		mObserverHandler = new Handler(mObserverLooper);
		getContentResolver().registerContentObserver(SonosContract.Players.CONTENT_URI, true, new SonosObserver(mObserverHandler));
	}

	/**
	 * Start or bind to the event service.
	 */
	public void startEventService() {
		// Binding completes asynchronously, so calls made before onServiceConnected sets mIsBound
		// start and bind again. Once bound, a call only tells the running service to restart
		// listening.
		if (!mIsBound) {
			startService(new Intent(this, EventService.class));
			bindService(new Intent(this, EventService.class), this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			mService.onStartService();
		}
	}

	/**
	 * Stop listening to events.
	 */
	public void stopEventService() {
		// Before the service binds this does nothing. It also never unbinds, so the binding
		// outlives the stop.
		if (mIsBound) {
			mService.onServiceStopped();
		}
	}

	/**
	 * Attach all widgets to this application, causing their data to be refreshed.
	 * 
	 * @param widgets
	 *            The widgets to add
	 */
	public void attachWidgets(final List<AbsWidget> widgets) {
		for (final AbsWidget widget : widgets) {
			attachWidget(widget);
		}
	}

	public void attachWidget(final AbsWidget widget) {
		mActiveWidgets.add(widget);
		refreshWidget(widget);
	}

	/**
	 * Ids with no attached widget are skipped, because getWidgets returns only the matches.
	 */
	public void detachWidgets(final int... appWidgetIds) {
		final List<AbsWidget> widgets = getWidgets(appWidgetIds);
		for (final AbsWidget widget : widgets) {
			mActiveWidgets.remove(widget);
		}
	}

	public List<AbsWidget> getWidgets(final int... appWidgetIds) {
		final List<AbsWidget> widgets = new ArrayList<AbsWidget>();

		for (final int id : appWidgetIds) {
			final AbsWidget widget = getWidgetById(id);
			if (widget != null) {
				widgets.add(widget);
			}
		}

		return widgets;
	}

	/**
	 * A linear scan that returns the first widget with the id, or null.
	 */
	public AbsWidget getWidgetById(final int id) {
		for (final AbsWidget w : mActiveWidgets) {
			if (w.getAppWidgetId() == id) {
				return w;
			}
		}
		return null;
	}

	public boolean isAttached(final AbsWidget widget) {
		return mActiveWidgets.contains(widget);
	}

	@Override
	public void onNetworkConnected() {
		startEventService();
	}

	@Override
	public void onNetworkDisconnected() {
		stopEventService();
		releaseWakeLock();

		// Clearing the cache is posted to the main looper rather than run on the caller.
		mRemoteViewHandler.post(new ClearCacheRunnable());
	}

	@Override
	public void onScreenOn() {
		// in high performance mode the wake lock is no longer needed, otherwise resume listening to events
		if (isHighPerformance()) {
			releaseWakeLock();
		} else {
			startEventService();
		}
	}

	@Override
	public void onScreenOff() {
		// in high performance mode keep running with a wake lock, otherwise stop listening to events
		if (isHighPerformance()) {
			aquireWakeLock();
		} else {
			stopEventService();
		}
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service) {
		mService = ((EventService.ServiceBinder) service).getService();
		mIsBound = true;
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		mService = null;
		mIsBound = false;
	}

	/**
	 * Allow the application to run while the screen is off.
	 */
	private void aquireWakeLock() {
		// Grab wake lock to keep the CPU running
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Each call creates a new lock and replaces the field. Because the lock is not reference
		// counted, a single release frees it however often acquire ran.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SonosWidget");
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire();
	}

	/**
	 * Release the wake lock
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * Check if the application is currently connected to a sonos device or not.
	 * 
	 * @return true if connected to a sonos system, false otherwise
	 */
	public boolean isConnected() {
		final String ssid = mNetworkHelper.getNetworkSSID();
		// "IS NOT" also matches rows whose transport_state is NULL, so those players count as
		// connected. The result is true when at least one row matches.
		final Cursor c = getContentResolver().query(SonosContract.Players.CONTENT_URI, new String[] { "_id" },
				"ssid=? AND invisible=0 AND transport_state IS NOT ?", new String[] { ssid, "NOT_CONNECTED" }, null);

		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * @return true if the device is in high performance mode, false otherwise
	 */
	public boolean isHighPerformance() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_high_perf", false);
	}

	/**
	 * Refresh a widgets remote views
	 * 
	 * @param appWidgetId
	 */
	public void refreshWidget(final int appWidgetId) {
		final AbsWidget widget = getWidgetById(appWidgetId);
		if (widget != null) {
			refreshWidget(widget);
		}
	}

	/**
	 * Refresh a widgets remote views
	 * 
	 * @param widget
	 */
	public void refreshWidget(final AbsWidget widget) {
		// If no visible row exists for the widget's player, player stays null and the widget still
		// renders with that null.
		Cursor cursor = getContentResolver().query(SonosContract.Players.buildPlayerUri(widget.getPlayer()), null, "invisible=0", null,
				null);

		SonosPlayer player = null;

		try {
			if (cursor.moveToFirst()) {
				player = mLoader.loadPlayer(cursor);
			}
		} finally {
			cursor.close();
		}

		final RemoteViews views = widget.getRemoteViews(this, player);
		// The update is posted to the main looper even when this runs on the observer thread.
		mRemoteViewHandler.post(new RemoteViewUpdate(widget.getAppWidgetId(), views));
	}

	/**
	 * Update remote views
	 */
	public class RemoteViewUpdate implements Runnable {
		private final RemoteViews mViews;
		private final int mAppWidgetId;

		public RemoteViewUpdate(final int appWidgetId, final RemoteViews views) {
			mViews = views;
			mAppWidgetId = appWidgetId;
		}

		@Override
		public void run() {
			// A widget that returns null views is left as it is.
			if (mViews != null) {
				mAppWidgetManager.updateAppWidget(mAppWidgetId, mViews);
			}
		}
	}

	/**
	 * Clear the cache directory
	 */
	public class ClearCacheRunnable implements Runnable {
		@Override
		public void run() {
			clearDirectory(getCacheDir());
		}

		public void clearDirectory(final File dir) {
			// listFiles returns null for a missing or unreadable directory, which ends that
			// branch.
			final File[] files = dir.listFiles();
			if (files != null) {
				for (final File file : files) {
					if (file.isDirectory()) {
						// A subdirectory is emptied first because File.delete does not remove a
						// non-empty directory. The cache directory itself is kept.
						clearDirectory(file);
						file.delete();
					} else {
						file.delete();
					}
				}
			}
		}
	}

	public class SonosObserver extends ContentObserver implements Runnable {
		private final Handler mHandler;

		public SonosObserver(final Handler handler) {
			super(handler);
			mHandler = handler;
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Also reacts to changes this process makes through the content resolver.
			return true;
		}

		@Override
		public void onChange(final boolean selfChange) {
			super.onChange(selfChange);
			// Removing the pending run before reposting collapses a burst of changes into one
			// pass, one second after the last change.
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, 1000L);
		}

		@Override
		public void run() {
			// This runs on the observer thread, so each refresh queries the provider off the main
			// thread.
			for (final AbsWidget widget : mActiveWidgets) {
				refreshWidget(widget);
			}
		}
	}

}
