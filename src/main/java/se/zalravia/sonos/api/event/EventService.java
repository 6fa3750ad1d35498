package se.zalravia.sonos.api.event;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import se.zalravia.sonos.api.event.subscription.AVTransportSubscription;
import se.zalravia.sonos.api.event.subscription.RenderingSubscription;
import se.zalravia.sonos.api.event.subscription.TopologySubscription;
import se.zalravia.sonos.net.NetworkHelper;
import se.zalravia.sonos.provider.SonosContract;

/**
 * Subscribes to the events of the current network's players, keeps the subscriptions renewed and
 * receives the events while started. Subscribing, renewing and stopping all run in order on one
 * worker thread.
 */
public class EventService extends Service {

	public class ServiceBinder extends Binder {
		public EventService getService() {
			return EventService.this;
		}
	}

	private final IBinder					mBinder		= new ServiceBinder();
	/** Touched on the worker thread only. */
	private final List<ScheduledFuture<?>>	mRenewals	= new ArrayList<ScheduledFuture<?>>();

	private ScheduledExecutorService		mExecutor;
	private EventReceiver					mReceiver;
	private EventSubscriber					mSubscriber;
	private NetworkHelper					mHelper;
	private String							mSsid;

	@Override
	public void onCreate() {
		super.onCreate();
		mExecutor = Executors.newSingleThreadScheduledExecutor();
		mReceiver = new EventReceiver(this);
		mSubscriber = new EventSubscriber();
		mHelper = new NetworkHelper(this);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		onStartService();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		onServiceStopped();
		// The stop above still runs; the renewals are dropped.
		mExecutor.shutdown();
		super.onDestroy();
	}

	/**
	 * Start receiving events and subscribe to the players of the current network. While running,
	 * the subscriptions are made anew.
	 */
	public void onStartService() {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				startListening();
			}
		});
	}

	/**
	 * End the renewals, stop receiving events and mark the players not connected.
	 */
	public void onServiceStopped() {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				stopListening();
			}
		});
	}

	private void startListening() {
		cancelRenewals();
		// A restarted receiver gets a new port, so subscriptions made before no longer reach it.
		mReceiver.stop();
		try {
			mReceiver.start();
		} catch (final IOException e) {
			e.printStackTrace();
			return;
		}
		mSsid = mHelper.getNetworkSSID();
		final String callbackAdress = mHelper.getFormattedIpAdress();
		final int callbackPort = mReceiver.getReceivingPort();

		final List<String> adresses = getPlayerAdresses();
		setTransportState(SonosContract.TransportState.CONNECTING, "ssid=? AND invisible=0", new String[] { mSsid });

		boolean topology = false;
		for (final String adress : adresses) {
			try {
				subscribe(new AVTransportSubscription(callbackAdress, callbackPort, adress));
				subscribe(new RenderingSubscription(callbackAdress, callbackPort, adress));
				// One player reports the topology of the whole system
				if (!topology) {
					subscribe(new TopologySubscription(callbackAdress, callbackPort, adress));
					topology = true;
				}
			} catch (final IOException e) {
				e.printStackTrace();
				setNotConnected(adress);
			}
		}
	}

	private void stopListening() {
		cancelRenewals();
		mReceiver.stop();
		if (mSsid != null) {
			setTransportState(SonosContract.TransportState.NOT_CONNECTED, "ssid=? AND invisible=0", new String[] { mSsid });
		}
	}

	private void subscribe(final SubscriptionRequest request) throws IOException {
		final Renewal renewal = new Renewal(request, mSubscriber.subscribe(request, null));
		// Renewed at half the timeout, well before the subscription runs out
		final long period = request.getTimeout() / 2;
		mRenewals.add(mExecutor.scheduleAtFixedRate(renewal, period, period, TimeUnit.SECONDS));
	}

	private void cancelRenewals() {
		for (final ScheduledFuture<?> renewal : mRenewals) {
			renewal.cancel(false);
		}
		mRenewals.clear();
	}

	private List<String> getPlayerAdresses() {
		final List<String> adresses = new ArrayList<String>();
		final Cursor cursor = getContentResolver().query(SonosContract.Players.CONTENT_URI, new String[] { "adress" },
				"ssid=? AND invisible=0", new String[] { mSsid }, null);
		try {
			while (cursor.moveToNext()) {
				adresses.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return adresses;
	}

	private void setNotConnected(final String adress) {
		setTransportState(SonosContract.TransportState.NOT_CONNECTED, "adress=? AND ssid=?", new String[] { adress, mSsid });
	}

	private void setTransportState(final String state, final String selection, final String[] selectionArgs) {
		final ContentValues values = new ContentValues();
		values.put(SonosContract.SonosColumns.TRANSPORT_STATE, state);
		getContentResolver().update(SonosContract.Players.CONTENT_URI, values, selection, selectionArgs);
	}

	/**
	 * Renews one subscription. When a renewal fails the player is marked not connected and the
	 * next run subscribes anew.
	 */
	private final class Renewal implements Runnable {
		private final SubscriptionRequest	mRequest;
		private String						mSid;

		public Renewal(final SubscriptionRequest request, final String sid) {
			mRequest = request;
			mSid = sid;
		}

		@Override
		public void run() {
			try {
				mSid = mSubscriber.subscribe(mRequest, mSid);
			} catch (final IOException e) {
				e.printStackTrace();
				mSid = null;
				setNotConnected(mRequest.getTargetAdress());
			}
		}
	}

}
