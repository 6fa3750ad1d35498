/*
 * Wraps the Wi-Fi system service to report the current IP address and network name, and to create
 * Wi-Fi and multicast locks.
 */
package se.zalravia.sonos.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

public class NetworkHelper {

    private WifiManager mWifiManager;

    public NetworkHelper(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public String getFormattedIpAdress() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ipBinary = Integer.toBinaryString(ipAddress);
        // Left-pads to 32 digits so each octet sits at a fixed substring; a negative address is
        // already 32 digits long.
        while (ipBinary.length() < 32) {
            ipBinary = "0" + ipBinary;
        }

        String firstOctet = ipBinary.substring(0, 8);
        String secondOctet = ipBinary.substring(8, 16);
        String thirdOctet = ipBinary.substring(16, 24);
        String fourthOctet = ipBinary.substring(24, 32);

        // The octets are joined lowest byte first, so an int whose low 8 bits are 11000000 gives a
        // result that starts with "192.".
        return "" + Integer.parseInt(fourthOctet, 2) + "."
                + Integer.parseInt(thirdOctet, 2) + "."
                + Integer.parseInt(secondOctet, 2) + "."
                + Integer.parseInt(firstOctet, 2);
    }

    public String getNetworkSSID() {
        String ssid = mWifiManager.getConnectionInfo().getSSID();
        // Both null and the "<unknown ssid>" text become an empty string.
        if (ssid == null || TextUtils.equals("<unknown ssid>", ssid)) {
            ssid = "";
        }
        return ssid;
    }

    public WifiManager.WifiLock newWiFiLock(String tag) {
        WifiManager.WifiLock lock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, tag);
        // The lock is not reference counted, so one release frees it however many times it was
        // acquired.
        lock.setReferenceCounted(false);
        return lock;
    }

    public WifiManager.MulticastLock newMulticastLock(String tag) {
        WifiManager.MulticastLock lock = mWifiManager.createMulticastLock(tag);
        lock.setReferenceCounted(false);
        return lock;
    }
}
