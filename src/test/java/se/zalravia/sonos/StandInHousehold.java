package se.zalravia.sonos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Spinner;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import se.zalravia.sonos.api.DiscoveryTask;
import se.zalravia.sonos.api.event.EventService;
import se.zalravia.sonos.api.model.SonosPlayer;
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
	private int mWidgets;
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
	 * Runs the app's discovery (SSDP, then the topology the stand-in reports) until it is done.
	 */
	public void discover() throws Exception {
		final DiscoveryTask task = new DiscoveryTask(app);
		task.execute();
		await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	/**
	 * Places a widget as a launcher does: binds a new id to the provider, opens the configuration
	 * activity its manifest entry names, picks the room (and album art) there and presses home.
	 */
	public int placeWidget(Class<?> provider, String room, boolean album) throws Exception {
		final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		final XmlResourceParser xml = app.getResources().getXml(app.getPackageManager()
				.getReceiverInfo(info.provider, PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		info.configure = new ComponentName(app, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
		final AppWidgetManager manager = AppWidgetManager.getInstance(app);
		shadowOf(manager).addInstalledProvider(info);
		final int id = ++mWidgets;
		shadowOf(manager).bindAppWidgetId(id, info.provider);
		final Activity activity = Robolectric.buildActivity(Class.forName(info.configure.getClassName()).asSubclass(Activity.class),
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		final Spinner spinner = activity.findViewById(R.id.spinner1);
		await(() -> spinner.getCount() > 1);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (((SonosPlayer) spinner.getItemAtPosition(i)).topology.getName().equals(room)) {
				spinner.setSelection(i);
			}
		}
		if (album) {
			activity.findViewById(R.id.includeAlbum).findViewById(R.id.CheckBox1).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.home).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return id;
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

	/**
	 * As await, with the clock moved on while polling, so delayed posts (the widgets' refresh a
	 * second after a change) run.
	 */
	public void awaitTicking(Callable<Boolean> condition) throws Exception {
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	public void stop() {
		mEventService.onDestroy();
		if (players != null) {
			players.stop();
		}
	}
}
