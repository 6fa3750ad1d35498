package se.zalravia.sonos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;


import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import se.zalravia.sonos.api.event.EventService;
import se.zalravia.sonos.api.ssdp.SSDPService;
import standin.StandInPlayers;

/**
 * The app's surroundings for a test or the start: Wi-Fi on 127.0.0.1, the services the app starts
 * run as the host would run them and, once started, the stand-in players (Kitchen coordinating
 * Bedroom) with SSDP pointed at them.
 */
public class StandInHousehold {

	public static final String KITCHEN = "127.0.0.2";
	public static final String BEDROOM = "127.0.0.3";

	public StandInPlayers players;
	public final Application app = RuntimeEnvironment.getApplication();
	private final EventService mEventService = Robolectric.buildService(EventService.class).create().get();

	public StandInHousehold() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("StandInHome");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EventService.class), mEventService.onBind(null));
	}

	public StandInHousehold startPlayers() throws Exception {
		players = StandInPlayers.start(0, KITCHEN + ":Kitchen", BEDROOM + ":Bedroom:" + KITCHEN);
		SSDPService.SDDP_ADDRESS = "127.0.0.1";
		SSDPService.SDDP_PORT = players.getSsdpPort();
		return this;
	}

	public void setWifi(boolean connected) {
		NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
		runServices();
	}

	/**
	 * Runs each service the app started since the last call, and binds the event service.
	 */
	public void runServices() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (EventService.class.getName().equals(intent.getComponent().getClassName())) {
				mEventService.onStartCommand(intent, 0, 1);
			} else {
				startService(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void startService(Intent intent) {
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Idles the main looper until the condition holds, for at most 20 seconds.
	 */
	public void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void stop() {
		mEventService.onDestroy();
		if (players != null) {
			players.stop();
		}
	}
}
