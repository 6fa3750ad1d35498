/*
 * Finds players by an SSDP search, then waits for them to be reported through the content
 * provider. onPreExecute takes a multicast lock, and onPostExecute or onCancelled releases it.
 * doInBackground starts the event receiver and subscribes to topology events from the first found
 * player, or from the backup address if none answered. It then blocks until one change
 * notification per awaited player arrives or 20 seconds pass. The result is how many notifications
 * arrived.
 */
package se.zalravia.sonos.api;

import android.content.Context;
import android.database.ContentObserver;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import se.zalravia.sonos.api.event.EventReceiver;
import se.zalravia.sonos.api.event.EventSubscriber;
import se.zalravia.sonos.api.event.subscription.TopologySubscription;
import se.zalravia.sonos.api.ssdp.SSDPRequest;
import se.zalravia.sonos.api.ssdp.SSDPResult;
import se.zalravia.sonos.api.ssdp.SSDPService;
import se.zalravia.sonos.api.ssdp.SonosPlayer;
import se.zalravia.sonos.net.NetworkHelper;
import se.zalravia.sonos.provider.SonosContract;

public class DiscoveryTask extends AsyncTask<Void, Void, Integer> {

	/**
	 * Delegates to the four-argument constructor with default collaborators, which a caller or
	 * test can supply instead.
	 */
	public DiscoveryTask(Context context) {
		this(context, new EventSubscriber(), new EventReceiver(context), new NetworkHelper(context));
	}

	/**
	 * Counts its latch down once per change notification. The Handler on the main looper delivers
	 * onChange there, so the background thread waiting on the latch can be released.
	 */
	private final class DiscoveryObserver extends ContentObserver {
		private final CountDownLatch mLatch;

		public DiscoveryObserver(CountDownLatch latch) {
			super(new Handler(Looper.getMainLooper()));
			mLatch = latch;
		}
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}
		@Override
		public void onChange(boolean selfChange) {
			mLatch.countDown();
		}
	}

	private final Context mContext;
	private final EventSubscriber mSubscriber;
	private final EventReceiver mReceiver;
	private final NetworkHelper mHelper;
	private WifiManager.MulticastLock mLock;
	/**
	 * Used only when the SSDP search finds nothing; it must be set before execute for
	 * doInBackground to see it.
	 */
	private String mBackupAdress;

	public DiscoveryTask(Context c, EventSubscriber eventSubscriber, EventReceiver eventReceiver, NetworkHelper helper) {
		mContext = c;
		mSubscriber = eventSubscriber;
		mReceiver = eventReceiver;
		mHelper = helper;
	}

	public void setBackupAdress(String adress) {
		mBackupAdress = adress;
	}

	@Override
	protected final void onPreExecute() {
		mLock = mHelper.newMulticastLock("Discovery");
		mLock.acquire();
	}

	@Override
	protected final Integer doInBackground(final Void... unused) {
		DiscoveryObserver observer = null;
		try {
			List<SonosPlayer> players = findSonosPlayers();

			final int numFoundPlayers = players.size();
			// With no players and no backup address there is nothing to subscribe to, so the task
			// returns 0 without starting the receiver.
			if(numFoundPlayers == 0 && TextUtils.isEmpty(mBackupAdress)) {
				return 0;
			}
			mReceiver.start();

			// Without found players, wait for the one behind the backup adress
			final int numAwaitedPlayers = numFoundPlayers == 0 ? 1 : numFoundPlayers;
			final CountDownLatch latch = new CountDownLatch(numAwaitedPlayers);
			observer = new DiscoveryObserver(latch);
			// Registered before subscribing, so notifications caused by the subscription are not
			// missed; true also counts changes under descendant URIs.
			mContext.getContentResolver().registerContentObserver(SonosContract.Players.NEW_PLAYER_NOTIFY_URI, true, observer);

			String url;
			if(numFoundPlayers != 0) {
				SonosPlayer player = players.get(0); // Read topology from the first player
				url = player.getAdress();
			} else {
				url = mBackupAdress;
			}

			// Hands the local formatted IP, the receiver's port and the chosen player address to
			// the subscription.
			mSubscriber.subscribe(new TopologySubscription(mHelper.getFormattedIpAdress(), mReceiver.getReceivingPort(), url), null);

			latch.await(20, TimeUnit.SECONDS);
			// Gives the notifications received, capped at the awaited count. Example: 3 awaited
			// and 2 counted down before the timeout leaves a count of 1, so the result is 2.
			return (int)(numAwaitedPlayers - latch.getCount());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace(); 
		} finally {
			mReceiver.stop();
			if(observer != null) {
				mContext.getContentResolver().unregisterContentObserver(observer);
			}
		}
		return 0;
	}

	/**
	 * Protected, so a subclass can replace the network search. Each SSDP answer's raw bytes are
	 * decoded with the platform default charset into one SonosPlayer, in the order received.
	 */
	protected List<SonosPlayer> findSonosPlayers() throws IOException {
		List<SonosPlayer> players = new ArrayList<SonosPlayer>();
		SSDPService ssdpService = new SSDPService();
		SSDPRequest sdr =  new SSDPRequest(SSDPRequest.SCHEME, "schemas-upnp-org:device:ZonePlayer:1");
		List<SSDPResult> results = ssdpService.sendAndRecive(sdr, SSDPService.SDDP_ADDRESS, SSDPService.SDDP_PORT, SSDPService.NO_MAX, SSDPService.SIZE_512, 5000);
		for (SSDPResult ssdpResult : results) {
			players.add(new SonosPlayer(new String(ssdpResult.getData())));
		}
		return players;
	}

	@Override
	protected void onPostExecute(final Integer result) {
		mLock.release();
	}

	@Override
	protected final void onCancelled(final Integer result) {
		// onPreExecute normally sets the lock; the check only avoids a null dereference.
		if(mLock != null) {
			mLock.release();
		}
	}

}
