/*
 * Reads Wi-Fi state through WifiManager and ConnectivityManager, scans for networks and manages
 * saved profiles, mapping ScanResult and WifiInfo data to WifiEntry objects. Scan outcomes go to
 * the WifiScanEvents listener set by setWifiScanEvent, which must be set before requestScan
 * because each event path calls it. From API 23 requestScan registers one broadcast receiver whose
 * callback leads to scanSuccess or scanFailure; older releases report inline. Profile and
 * configuration lookups ask SDK.hasPermission, so until SDK.loadPermissions has run they return
 * null, -1 or false.
 */
package com.cydalor.torrofen.android.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.cydalor.torrofen.events.WifiScanEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Wifi {

    /**
     * Set after the first registration and never reset here, so later requestScan calls reuse the
     * receiver registered on the first call's context.
     */
    private static boolean isReceiverRegistered = false;
    /**
     * Listener for every scan outcome; it is null until setWifiScanEvent runs, and requestScan,
     * scanSuccess and scanFailure call it without checking.
     */
    private static WifiScanEvents wifiScanEvents;

    public static void setWifiScanEvent(WifiScanEvents event) {
        wifiScanEvents = event;
    }

    private static void registerScanReceiver(final Context context) {
        BroadcastReceiver scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // EXTRA_RESULTS_UPDATED is false when the scan produced no fresh results, for
                // example when the system throttled it; that case goes to onScanFailed.
                boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (success) {
                    try {
                        // An empty scan or a missing WifiManager throws here; it is logged and
                        // reported as a failure.
                        scanSuccess(c);
                    } catch(Exception ex) {
                        Log.e("com.cydalor.torrofen", "Wifi onReceive()", ex);
                        scanFailure();
                    }
                } else {
                    scanFailure();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(scanReceiver, intentFilter);

        isReceiverRegistered = true;
    }

    private static void scanFailure() {
        wifiScanEvents.onScanFailed();
    }

    /**
     * Turns the latest cached scan results into entries, one per ScanResult, with the channel
     * taken from the frequency and security and encryption parsed from the capabilities string;
     * mode is never set, so it stays None. Throws when results are missing so that the receiver
     * reports a failure.
     */
    private static void scanSuccess(final Context context) throws Exception {
        List<com.cydalor.torrofen.type.WifiEntry> neighbors = new ArrayList<>();

        WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                                    getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            throw new Exception("no WifiManager available");

        List<ScanResult> scanResult = wifiManager.getScanResults();
        if (scanResult == null || scanResult.size() == 0)
            throw new Exception("no network available");

        for (ScanResult result : scanResult)
            neighbors.add(new WifiEntry.WifiEntryBuilder()
                                                 .withSSID(result.SSID)
                                                 .withBSSID(result.BSSID)
                                                 .withChannel(frequencyToChannel(result.frequency))
                                                 .withRSSI(result.level)
                                                 .withSecurity(securityMode(result.capabilities))
                                                 .withEncryption(encryptionMode(result.capabilities))
                                                 .build());

        wifiScanEvents.onScanSuccess(neighbors);
    }

    /**
     * 2.4 GHz: 2437 gives (25 / 5) + 1 = 6, and 2484 is channel 14. 5 GHz: 5180 gives
     * (10 / 5) + 34 = 36. Frequencies outside both ranges give -1.
     */
    private static int frequencyToChannel(int freq) {
        if (freq == 2484)
            return 14;
        else if (freq >= 2412 && freq <= 2484)
            return (freq - 2412) / 5 + 1;
        else if (freq >= 5170 && freq <= 5825)
            return (freq - 5170) / 5 + 34;
        else
            return -1;
    }

    /**
     * Order matters: a capabilities string such as [WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS] contains
     * both WPA and WPA2, and testing WPA2 first reports WPA2.
     */
    private static String securityMode(String capabilities) {
        if (capabilities.contains("WPA2"))
            return "WPA2";
        else if (capabilities.contains("WPA"))
            return "WPA";
        else if (capabilities.contains("WEP"))
            return "WEP";
        else
            return "None";
    }

    /**
     * Reads the saved profile instead of a capabilities string: WPA_PSK key management gives WPA,
     * otherwise a set first WEP key gives WEP, and anything else gives None.
     */
    private static String securityMode(WifiConfiguration configuration) {
        if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            if (configuration.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
            }
            return "WPA";
        }
        else if(configuration.wepKeys[0] != null)
            return "WEP";
        else
            return "None";
    }

    /**
     * Infers the 802.11 letter from the link speed in Mbps. The OFDM rates 6 to 54 give a when
     * frequency / 1000 is 5 (5000 to 5999 MHz) and g otherwise; 1, 2 and 11 give b; every other
     * speed gives n. Example: 54 at 5180 is a, 54 at 2437 is g, and 72 at 2437 is n.
     */
    private static String networkMode(int linkSpeed, int frequency) {
        if ( linkSpeed == 6  || linkSpeed == 9  || linkSpeed == 12 || linkSpeed == 18 || linkSpeed == 24 ||
             linkSpeed == 36 || linkSpeed == 48 || linkSpeed == 54   ) {
            if(frequency / 1000 == 5)
                return "a";
            else
                return "g";
        }
        else if (linkSpeed == 11)
            return "b";
        if (linkSpeed == 1 || linkSpeed == 2)
            return "b";
        else
            return "n";
    }

    private static String encryptionMode(String capabilities) {
        // TKIP is tested first, so a mixed TKIP and AES string reports "TKIP". Android names AES "CCMP".
        if (capabilities.contains("TKIP"))
            return "TKIP";
        else if (capabilities.contains("AES") || capabilities.contains("CCMP"))
            return "AES";
        else
            return "None";
    }

    /**
     * Builds the connected network's entry in three passes: WifiInfo supplies SSID, BSSID,
     * channel, mode and RSSI; cached scan results with the same SSID supply security and
     * encryption; the saved configuration, when ACCESS_FINE_LOCATION is cached as granted, fills
     * in security if it is still None and BSSID if it is empty.
     */
    public static WifiEntry getCurrentWiFi(Context context) throws Exception {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            throw new Exception("no WifiManager available");

        WifiInfo info =  wifiManager.getConnectionInfo();
        // Logs true when the connection info is missing.
        Log.d("com.cydalor.torrofen", String.format("info:%b", info == null));
        if (info == null)
            throw new Exception("no network available");

        // WifiInfo wraps a text SSID in quotes while ScanResult.SSID has none; removing every
        // quote lets the comparison below match.
        String SSID = info.getSSID().replace("\"", "");

        WifiEntry wifi = new WifiEntry.WifiEntryBuilder()
                .withSSID(SSID)
                .withBSSID(info.getBSSID())
                .withChannel(frequencyToChannel(info.getFrequency()))
                .withMode(networkMode(info.getLinkSpeed(), info.getFrequency()))
                .withRSSI(info.getRssi())
                .build();

        // If we don't have any permission (ACCESS_FINE_LOCATION) to get WifiConfiguration, we can still get
        // security information through Wifi.getScanResult() if the wifi has been scanned since device started.
        List<ScanResult> availableNetworks = wifiManager.getScanResults();
        Log.d("com.cydalor.torrofen", String.format(Locale.getDefault(), "availableNetworks:%b, size:%d",
                availableNetworks == null, availableNetworks != null ? availableNetworks.size() : -1));
        if (availableNetworks != null && availableNetworks.size() > 0) {
            for (ScanResult scanResult : availableNetworks) {
                // Each match overwrites the previous one, so when several access points share the
                // SSID, the one latest in the list decides.
                if (scanResult.SSID.equals(SSID)) {
                    wifi.updatePropertyValue("Security", securityMode(scanResult.capabilities));
                    wifi.updatePropertyValue("Encryption", encryptionMode(scanResult.capabilities));
                }
            }
        }
        WifiConfiguration wifiConfiguration = getWiFiConfiguration(wifiManager);
        if (wifiConfiguration != null) {
            // We should already have the security information through Wifi.getScanResult()
            // But just in case, if that information is not available, we can try to get it
            // using WifiConfiguration.
            if (wifi.getSecurity().equals("None"))
                wifi.updatePropertyValue("Security", securityMode(wifiConfiguration));
            // If no BSSID is available, use the WifiConfiguration BSSID.
            String BSSID = wifi.getBSSID();
            if (BSSID == null || BSSID.isEmpty())
                wifi.updatePropertyValue("BSSID", wifiConfiguration.BSSID);
        }
        return wifi;
    }

    /**
     * Returns the saved profile whose status is CURRENT, or null when ACCESS_FINE_LOCATION is not
     * cached as granted or no profile is current.
     */
    private static WifiConfiguration getWiFiConfiguration(WifiManager wifiManager) {
        if (!SDK.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            return null;

        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration configuration : wifiConfigurations)
            if (configuration.status == WifiConfiguration.Status.CURRENT)
                return configuration;
        return null;
    }

    /**
     * On API 23 and later the result arrives later through the receiver, which turns errors into
     * onScanFailed. Below API 23 no receiver is registered: the cached results are read right
     * after startScan, and an exception from scanSuccess reaches the caller. onScanStarted fires
     * before startScan in both cases.
     */
    public static void requestScan(Context context) throws Exception
    {
        if (!isReceiverRegistered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            registerScanReceiver(context);

        wifiScanEvents.onScanStarted();

        WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        boolean success = wifiManager.startScan();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!success)
                scanFailure();
            else
                scanSuccess(context);
        }
    }

    /**
     * Synchronous counterpart of scanSuccess with the same mapping; it starts no scan and returns
     * whatever results the system last cached.
     */
    public static List<WifiEntry> getNeighbors(Context context)  throws Exception {
        List<WifiEntry> neighbors = new ArrayList<>();

        WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            throw new Exception("no WifiManager available");

        List<ScanResult> scanResult = wifiManager.getScanResults();
        if (scanResult == null || scanResult.size() == 0)
            throw new Exception("no network available");

        for (ScanResult result : scanResult)
            neighbors.add(new WifiEntry.WifiEntryBuilder()
                    .withSSID(result.SSID)
                    .withBSSID(result.BSSID)
                    .withChannel(frequencyToChannel(result.frequency))
                    .withRSSI(result.level)
                    .withSecurity(securityMode(result.capabilities))
                    .withEncryption(encryptionMode(result.capabilities))
                    .build());

        return neighbors;
    }

    /**
     * Needs both permissions cached as granted. The SSID must equal the stored one exactly, and
     * the platform stores a text SSID in quotes, as addProfile does, so a network named Home is
     * found only with the quoted form.
     */
    private static int getNetworkId(WifiManager wifiManager, String SSID) {
        if (!SDK.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
            !SDK.hasPermission(Manifest.permission.ACCESS_WIFI_STATE))
            return -1;

        // Null on older releases while Wi-Fi is disabled
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        if (wifiConfigurations == null)
            return -1;
        for (WifiConfiguration configuration : wifiConfigurations)
            if (configuration.SSID.equals(SSID))
                return configuration.networkId;
        return -1;
    }

    /**
     * Returns false when no saved profile matches or permissions are missing. Otherwise it enables
     * Wi-Fi, drops the current link, enables the profile with disableOthers set and reconnects;
     * true means these calls were issued, not that the link is up, since their results are not
     * checked.
     */
    public static boolean connectTo(WifiManager wifiManager, String SSID) {
        Log.d("com.cydalor.torrofen", String.format(Locale.getDefault(), "Connecting into network with SSID '%s'", SSID));
        int networkId = getNetworkId(wifiManager, SSID);
        if (networkId < 0)
            return false;
        wifiManager.setWifiEnabled(true);
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        return true;
    }

    static String getCurrentSSID(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // Quotes are stripped the same way as in getCurrentWiFi.
        return info.getSSID().replace("\"", "");
    }

    public static boolean isEnabled(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * True if a Wi-Fi network is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getApplicationContext().
                        getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        // Every network is checked, not only the default one, so a connected Wi-Fi counts even
        // while another network is the default.
        for (android.net.Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connected = true;
                break;
            }
        }
        return connected;
    }

    /**
     * Signal strength is a number expressed in dBm (decibel-milliwatts).
     * It is negative; a stronger signal (higher dBm number) is indicated by a number that is closer to 0.
     */
    public static int getRssi(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getRssi();
    }

    /**
     * Removes the first saved profile whose SSID equals the argument in its stored, quoted form.
     * Returns removeNetwork's result, or false when permissions are missing, the list is null or
     * nothing matches.
     */
    public static boolean removeProfile(Context context, String SSID) {
        if (!SDK.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
            !SDK.hasPermission(Manifest.permission.ACCESS_WIFI_STATE))
            return false;

        WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        if (wifiConfigurations == null)
            return false;
        for (WifiConfiguration configuration : wifiConfigurations) {
            if (SSID.equals(configuration.SSID)) {
                Log.d("com.cydalor.torrofen", String.format(Locale.getDefault(), "Removing WiFi '%s' profile from Android", configuration.SSID));
                return wifiManager.removeNetwork(configuration.networkId);
            }
        }
        return false;
    }

    /**
     * Adds a WPA-PSK profile over RSN that accepts both CCMP and TKIP ciphers, with no permission
     * check of its own. addNetwork returns -1 on failure, so any id of 0 or more counts as added.
     */
    public static boolean addProfile(Context context, String SSID, String password) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // Text SSID and key values are quoted as WifiConfiguration expects, so addProfile with
        // Home stores the quoted form that getNetworkId and removeProfile then match.
        wifiConfiguration.SSID = "\"" + SSID + "\"";
        wifiConfiguration.preSharedKey = "\"" + password + "\"";
        wifiConfiguration.hiddenSSID = false;
        wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // WPA2
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        boolean profileAdded = wifiManager.addNetwork(wifiConfiguration) >= 0;
        // From API 26 (O), saveConfiguration is deprecated and added networks are kept without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            wifiManager.saveConfiguration();
        }
        return profileAdded;
    }

    // Maps an RSSI value in dBm to a signal quality level from 1 (best) to 5 (worst).
    public static int RSSIToSignalQuality(int rssi) {
        // Boundaries: -49 is excellent, -50 and -55 are very good, -56 and -60 are good, -61 and
        // -70 are fair, and -71 or lower is poor.
        if (rssi > -50)
            return Constants.SIGNAL_QUALITY_EXCELLENT;
        else if (rssi >= -55 && rssi <= -50)
            return Constants.SIGNAL_QUALITY_VERY_GOOD;
        else if (rssi >= -60 && rssi < -55)
            return Constants.SIGNAL_QUALITY_GOOD;
        else if (rssi >= -70 && rssi < -60)
            return Constants.SIGNAL_QUALITY_FAIR;
        else
            return Constants.SIGNAL_QUALITY_POOR;
    }


}
