/*
 * Tests the agent's utility helpers on Robolectric: Wi-Fi scan callbacks, runtime permissions,
 * network availability, log-level filtering, CPU frequency reading and notification channels. Most
 * tests call the helpers directly against Agent.context() and feed their inputs through shadows.
 * Only the last test starts and closes the Agent itself.
 */
package com.cydalor.torrofen.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import com.cydalor.torrofen.android.Agent;
import com.cydalor.torrofen.android.cnr.CoreLog;
import com.cydalor.torrofen.events.WifiScanEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void scansTheWifiNeighbours() {
        Context context = Agent.context();
        List<String> calls = new ArrayList<>();
        // Each callback appends to calls, so the final list keeps the order. First comes one
        // start, then one line per neighbour, then one failure for each broadcast that brought
        // nothing fresh.
        Wifi.setWifiScanEvent(new WifiScanEvents() {
            @Override
            public void onScanStarted() {
                calls.add("started");
            }

            @Override
            public void onScanFailed() {
                calls.add("failed");
            }

            @Override
            public void onScanSuccess(List<com.cydalor.torrofen.type.WifiEntry> neighbors) {
                for (com.cydalor.torrofen.type.WifiEntry n : neighbors) {
                    // The list is typed with the datamodel's WifiEntry, and the entries are this
                    // package's WifiEntry, which has the getters used here.
                    WifiEntry e = (WifiEntry) n;
                    calls.add(e.getSSID() + " " + e.getBSSID() + " " + e.getChannel() + " " + e.getSecurity()
                            + " " + e.getEncryption());
                }
            }
        });
        try {
            // requestScan reports the start; results only arrive through the broadcasts below.
            Wifi.requestScan(context);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // 2437, 5180 and 2484 MHz map to channels 6, 36 and 14. [WPA2-PSK-CCMP] gives WPA2 AES,
        // [WPA-PSK-TKIP] gives WPA TKIP, and [ESS] alone gives None None.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
                ShadowScanResult.newInstance("Old", "aa:bb:cc:dd:ee:02", "[WPA-PSK-TKIP][ESS]", -70, 5180),
                ShadowScanResult.newInstance("Cafe", "aa:bb:cc:dd:ee:03", "[ESS]", -80, 2484)));
        // fresh results, then cached ones only
        for (boolean updated : new boolean[] {true, false}) {
            // EXTRA_RESULTS_UPDATED true delivers the three rows as success. False means only
            // cached results, which is reported as the first failure.
            context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                    .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, updated));
            // The broadcast reaches its receiver through the main looper, so the looper is idled
            // before the next step.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // a fresh scan that found nothing
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        // A fresh scan with no rows also counts as a failure, giving the second failed.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("started", "Home aa:bb:cc:dd:ee:01 6 WPA2 AES", "Old aa:bb:cc:dd:ee:02 36 WPA TKIP",
                "Cafe aa:bb:cc:dd:ee:03 14 None None", "failed", "failed"), calls);
    }

    @Test
    public void knowsAndAsksForThePermissions() {
        String[] granted = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // CAMERA is neither granted nor denied here, and it reads as not held.
        SDK.loadPermissions(Agent.context());
        assertTrue(SDK.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(SDK.hasPermission(Manifest.permission.ACCESS_WIFI_STATE));
        assertFalse(SDK.hasPermission(Manifest.permission.CAMERA));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the two denied permissions are requested, in that order; true reports that a
        // request was made.
        assertTrue(SDK.requestUserPermission(activity));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Once both are granted nothing is left to ask, so the call returns false.
        assertFalse(SDK.requestUserPermission(activity));
    }

    @Test
    public void findsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) Agent.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's connectivity shadow starts out with a connected active network.
        assertTrue(Network.isInternetAvailable(Agent.context()));

        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setDefaultNetworkActive(false);
        // With no active network info and the default network inactive, the check answers false.
        assertFalse(Network.isInternetAvailable(Agent.context()));
    }

    @Test
    public void filtersLogcatButNotTheSessionLog() {
        int mark = CoreLog.mark();
        // Level 2 keeps the debug line out of logcat, while the session log still records it. The
        // finally block puts level 0 back, because the level outlives this test.
        Log.setLogLevel(2);
        try {
            Log.d("tag", "quiet");
            Log.e("tag", "loud");
        } finally {
            Log.setLogLevel(0);
        }
        List<String> logcat = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tag")) {
            logcat.add(item.msg);
        }
        assertEquals(Arrays.asList("loud"), logcat);
        // The session log keeps every line, formatted as [level] tag: message, in call order.
        assertTrue(CoreLog.since(mark).contains("[debug] tag: quiet\n[error] tag: loud"));
    }

    @Test
    public void readsTheCoreFrequenciesAndClosesTheFiles() throws Exception {
        File cpu = new File(Agent.context().getCacheDir(), "cpu");
        File freq = new File(cpu, "cpu0/cpufreq");
        assertTrue(freq.mkdirs());
        // The values are in kHz. 1800000 reads back as 1800, and 300000 and 2400000 as 300 and
        // 2400, each divided by 1000.
        Files.writeString(new File(freq, "scaling_cur_freq").toPath(), "1800000\n");
        Files.writeString(new File(freq, "cpuinfo_min_freq").toPath(), "300000\n");
        Files.writeString(new File(freq, "cpuinfo_max_freq").toPath(), "2400000\n");
        String was = CpuInfo.CPU_INFO_DIR;
        // The static field points at the fake tree and is restored in finally, so other tests read
        // the real directory.
        CpuInfo.CPU_INFO_DIR = cpu.getAbsolutePath() + "/";
        try {
            // The number of open descriptors in /proc/self/fd must be the same before and after
            // ten rounds of reads, so no reader is left open.
            int open = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 10; i++) {
                assertEquals(1800, CpuInfo.getCurrentFreq(0));
                assertEquals(Pair.create(300L, 2400L), CpuInfo.getMinMaxFreq(0));
            }
            assertEquals(open, new File("/proc/self/fd").list().length);
        } finally {
            CpuInfo.CPU_INFO_DIR = was;
        }
    }

    @Test
    public void aPreciseSessionNotificationHasItsOwnChannel() throws Exception {
        Agent.start();
        try {
            // NotificationManager here is this package's helper, which is why the Android class
            // below is named in full.
            NotificationManager.createNotification(Agent.context(),
                    NotificationManager.NotificationType.TR69_PRECISE_SESSION, "TR-069", "session");
            android.app.NotificationManager notifications =
                    Agent.context().getSystemService(android.app.NotificationManager.class);
            // The precise-session notification is posted under its own id and on the precise-task
            // channel.
            assertEquals(Constants.PRECISE_TASK_CHANNEL_ID_NAME,
                    shadowOf(notifications).getNotification(Constants.PRECISE_TASK_NOTIFICATION_ID).getChannelId());
        } finally {
            Agent.close();
        }
    }
}
