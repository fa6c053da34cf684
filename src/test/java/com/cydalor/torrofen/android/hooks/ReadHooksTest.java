/*
 * Registers several read hooks once per JVM and starts Agent with the permissions a test names.
 * Each test then sets up Robolectric shadows for telephony, connectivity, Wi-Fi, location,
 * battery, storage, packages or device policy. It sends gets through Agent.acs and asserts the
 * answer lines through get. To change permissions mid-test, the shadow application grants or
 * denies them and SDK.loadPermissions is called again before the next get. Agent.close after each
 * test lets the next start begin fresh.
 */
package com.cydalor.torrofen.android.hooks;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.Agent;
import com.cydalor.torrofen.android.telephony.FailureReason;
import com.cydalor.torrofen.android.utils.AdmReceiver;
import com.cydalor.torrofen.android.utils.Constants;
import com.cydalor.torrofen.android.utils.CycleInfoExtension;
import com.cydalor.torrofen.android.utils.SDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The read hooks answer the ACS stand-in's gets from what the Robolectric shadows report.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadHooksTest {
    /**
     * Path prefixes: DeviceInfo, its Mobile object, the Mobile Network object and the WiFi object.
     */
    private static final String DI = "Device.DeviceInfo.";
    private static final String M = DI + "X_CYDALOR-COM_Mobile.";
    private static final String N = M + "Network.";
    private static final String W = DI + "X_CYDALOR-COM_WiFi.";
    /**
     * Hook registration is kept once per JVM, while Agent is started again for every test.
     */
    private static boolean cydalorHooks;

    /** The Cydalor flavor's read hooks, registered once as its Hooks would (this build is isp). */
    private static void start(String... permissions) throws Exception {
        // The StorageHook, AccessPointTabInitHook, PackageManagerReadHook, NotificationReadHook
        // and DeviceOwnerReadHook are registered before the agent starts, so every get can use
        // them.
        if (!cydalorHooks) {
            for (com.cydalor.torrofen.datamodel.ReadHook hook : Arrays.asList(new StorageHook("t"),
                    new AccessPointTabInitHook("t"), new PackageManagerReadHook("t"),
                    new NotificationReadHook("t"), new DeviceOwnerReadHook("t"))) {
                Datamodel.registerReadHook(hook);
            }
            cydalorHooks = true;
        }
        Agent.start(permissions);
        // as on a device, the active network has its link properties
        LinkProperties link = new LinkProperties();
        // Gives the active network the interface name rmnet0 that mobileSlotsAndActiveInterface
        // expects.
        link.setInterfaceName("rmnet0");
        shadowOf(cm()).setLinkProperties(cm().getActiveNetwork(), link);
    }

    /** One ACS get of the paths; each line must be answered, as the end of a path. */
    private static String get(String paths, String... lines) throws Exception {
        String answers = Agent.acs("get " + paths);
        for (String line : lines) {
            // Requires the dot before and the newline after, so each expected line must be a whole
            // last path segment with its full value: "RSSI=-70" matches ".RSSI=-70\n" but not
            // "RSRSSI=-70" or "RSSI=-701".
            assertTrue(line + " in " + answers, answers.contains("." + line + "\n"));
        }
        return answers;
    }

    private static Context ctx() {
        return Agent.context();
    }

    private static TelephonyManager tm() {
        return ctx().getSystemService(TelephonyManager.class);
    }

    private static ConnectivityManager cm() {
        return ctx().getSystemService(ConnectivityManager.class);
    }

    /**
     * A registered LTE cell with MCC 262, the given MNC and fixed identity and signal values; the
     * tests expect these numbers back one to one.
     */
    private static android.telephony.CellInfo lte(int ci, String mnc) {
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setPci(7).setTac(300)
                        .setEarfcn(6300).setBandwidth(20000).setBands(new int[] {20}).setMcc("262")
                        .setMnc(mnc).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(-95)
                        .setRsrq(-10).setRssnr(12).setCqi(9).setTimingAdvance(3).build()).build();
    }

    /**
     * A GSM cell whose registration flag is chosen, to check that only the registered cell is
     * reported.
     */
    private static android.telephony.CellInfo gsm(boolean registered) {
        return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(4321).setLac(1234).setBsic(5)
                        .setArfcn(60).setMcc("262").setMnc("01").build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-81).setBer(2)
                        .setTimingAdvance(4).build()).build();
    }

    @After
    public void close() {
        Agent.close();
    }

    @Test
    public void mobileSlotsAndActiveInterface() throws Exception {
        start();
        // Two phone slots; after clearAllNetworks there is no active network, so the interface is
        // reported as unknown.
        shadowOf(tm()).setPhoneCount(2);
        get(M + "SimCardSlots " + M + "ActiveNetworkInterfaceName", "SimCardSlots=2",
                "ActiveNetworkInterfaceName=rmnet0");
        shadowOf(cm()).clearAllNetworks();
        get(M + "ActiveNetworkInterfaceName", "ActiveNetworkInterfaceName=unknown");
    }

    @Test
    public void memoryFromActivityManager() throws Exception {
        start();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 GiB total and 1 GiB available, answered unchanged as Total and Free.
        memory.totalMem = 3221225472L;
        memory.availMem = 1073741824L;
        shadowOf(ctx().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        get(DI + "MemoryStatus.", "Total=3221225472", "Free=1073741824");
    }

    @Test
    public void networkFromTheRegisteredCellStampedWhenTheCellChanges() throws Exception {
        start(READ_PHONE_STATE, ACCESS_FINE_LOCATION);
        // The unregistered GSM cell comes first, so the answers show the registered LTE cell is
        // picked. The expected eNodeB 291 is the cell id 74565 divided by 256 and rounded down
        // (291 × 256 = 74496). The expected CGI joins MCC, MNC and cell id as 262-01-74565.
        shadowOf(tm()).setAllCellInfo(Arrays.asList(gsm(false), lte(74565, "01")));
        get(N, "NetworkType=LTE", "WANMode=4G", "CellId=74565", "ECI=74565", "eNodeB=291", "CGI=262-01-74565",
                "PCI=7", "TAC=300", "ARFCN=6300", "Bandwidth=20000", "Bands=20", "RSSI=-70", "RSRP=-95",
                "RSRQ=-10", "SNR=12", "CQI=9", "TimingAdvance=3", "State=None");
        // The cycle's signal strength is the registered cell's RSSI while the mobile network
        // carries the traffic.
        assertEquals(-70, new CycleInfoExtension().getSignalStrength());
        // the same cell again: no new stamp
        Datamodel.set(N + "1.CellIdLastChange", "before");
        get(N + " " + M + "LastCellIdRead", "CellIdLastChange=before", "LastCellIdRead=74565");

        // A different registered cell must overwrite the marker and drop the LTE-only rows such as
        // ECI.
        shadowOf(tm()).setAllCellInfo(Collections.singletonList(gsm(true)));
        String answers = get(N + " " + M + "LastCellIdRead", "NetworkType=GSM", "WANMode=2G", "CellId=4321",
                "LAC=1234", "BSIC=5", "ARFCN=60", "RSSI=-81", "BitErrorRate=2", "TimingAdvance=4",
                "LastCellIdRead=4321");
        assertFalse(answers, answers.contains("CellIdLastChange=before"));
        assertFalse(answers, answers.contains("ECI=74565"));
    }

    @Test
    public void wifiCarriesTheTrafficAndTheCellIsNotStamped() throws Exception {
        start(READ_PHONE_STATE, ACCESS_FINE_LOCATION);
        shadowOf(tm()).setAllCellInfo(Collections.singletonList(lte(74565, "01")));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Marks the active network as Wi-Fi, so WANMode and RSSI come from the Wi-Fi connection
        // (-55) rather than the cell (-70); the cell id is still read, but no change stamp is
        // written.
        shadowOf(cm()).setNetworkCapabilities(cm().getActiveNetwork(), wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-55);
        shadowOf(ctx().getSystemService(WifiManager.class)).setConnectionInfo(info);

        String answers = get(N, "WANMode=WiFi", "RSSI=-55", "CellId=74565");
        assertFalse(answers, answers.contains("CellIdLastChange"));
        assertEquals(-55, new CycleInfoExtension().getSignalStrength());
    }

    @Test
    public void stateTellsWhyTheCellIsMissingOrAmbiguous() throws Exception {
        start(READ_PHONE_STATE);
        // Only READ_PHONE_STATE is granted, so the cell cannot be read; the state says
        // NoPermission, the cell id is UNAVAILABLE, and the cycle extension reports the same
        // failure.
        shadowOf(tm()).setAllCellInfo(Collections.singletonList(lte(74565, "01")));
        get(N, "State=NoPermission", "CellId=" + Constants.UNAVAILABLE);
        CycleInfoExtension cycle = new CycleInfoExtension();
        assertEquals(FailureReason.NO_PERMISSION, cycle.getFailure());
        assertEquals(Constants.UNAVAILABLE, cycle.getSignalStrength());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Reloads the permissions after the shadow grant so the hooks see ACCESS_FINE_LOCATION.
        SDK.loadPermissions(ctx());
        shadowOf(tm()).setAllCellInfo(Collections.<android.telephony.CellInfo>emptyList());
        get(N, "State=CellInfoNotReady");
        // With the same empty cell list, NotReady turns into None once the clock has moved on 60
        // s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        get(N, "State=None");

        // one registered cell per SIM
        shadowOf(tm()).setAllCellInfo(Arrays.asList(lte(74565, "01"), lte(99999, "02")));
        get(N, "State=DualSimIndecision", "CellId=74565");
        // Data subscription 2 with SIM operator 26202, which is MCC 262 and MNC 02, so the answer
        // picks the second cell, 99999, and the indecision is gone.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        shadowOf(tm()).setSimOperator("26202");
        shadowOf(tm()).setTelephonyManagerForSubscriptionId(2, tm());
        get(N, "State=None", "CellId=99999");
    }

    @Test
    public void locationFromGpsThenNetwork() throws Exception {
        start(ACCESS_FINE_LOCATION);
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(48.1);
        network.setLongitude(11.5);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(52.5);
        gps.setLongitude(13.4);
        LocationManager locations = ctx().getSystemService(LocationManager.class);
        // Only a network fix exists at first; once a GPS fix is also set, the GPS values win.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        get(M + "Location.", "Latitude=48.1", "Longitude=11.5", "Provider=network");
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        get(M + "Location.", "Latitude=52.5", "Longitude=13.4", "Provider=gps");
    }

    @Test
    public void aFailingHookAnswersInternalErrorWithTheExceptionText() throws Exception {
        start();
        // Without ACCESS_FINE_LOCATION the location hook throws; the fault line carries code 9002,
        // the exception class and its message.
        String answers = Agent.acs("get " + M + "Location.Latitude");
        assertTrue(answers, answers.contains(
                "\nfault 9002 java.lang.RuntimeException: " + Constants.Error_NO_ANDROID_PERMISSION + "\n"));
    }

    @Test
    public void oneSimCardInstancePerSimAndNoneTouchedWithoutPermission() throws Exception {
        start(READ_PHONE_STATE);
        shadowOf(tm()).setSimState(TelephonyManager.SIM_STATE_READY);
        SubscriptionManager subscriptions = ctx().getSystemService(SubscriptionManager.class);
        for (int slot = 0; slot < 2; slot++) {
            // Slot 0 gets IMEI 350000000000000 and slot 1 gets 350000000000001; each subscription
            // id, slot + 1, gets its own manager with operator 26200 or 26201.
            shadowOf(tm()).setImei(slot, "35000000000000" + slot);
            TelephonyManager sim = Shadow.newInstanceOf(TelephonyManager.class);
            shadowOf(sim).setSimOperator("2620" + slot);
            shadowOf(tm()).setTelephonyManagerForSubscriptionId(slot + 1, sim);
        }
        // the second slot reports its IMEI only as its device ID
        shadowOf(tm()).setImei(1, null);
        shadowOf(tm()).setDeviceId(1, "350000000000001");
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1)
                        .buildSubscriptionInfo());
        // Instances are numbered from 1 in subscription order: id 1 in slot 0, then id 2 in slot
        // 1.
        String[] sims = {"1.IMEI=350000000000000", "1.Operator=26200", "1.State=Ready",
                "2.IMEI=350000000000001", "2.Operator=26201", "2.State=Ready"};
        get(M + "SimCard.", sims);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_PHONE_STATE);
        SDK.loadPermissions(ctx());
        // After the permission is denied and no subscriptions remain, the same rows must still be
        // answered unchanged and without a fault.
        shadowOf(subscriptions).setActiveSubscriptionInfos();
        String answers = get(M + "SimCard.", sims);
        assertFalse(answers, answers.contains("fault"));
    }

    @Test
    public void powerLevelFromTheBatteryBroadcast() throws Exception {
        start();
        get(DI + "X_CYDALOR-COM_PowerDescriptor.", "CurrentPowerSourceLevel=0");
        // Sticky, so a receiver registered later still gets level 42.
        ctx().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        get(DI + "X_CYDALOR-COM_PowerDescriptor.", "CurrentPowerSourceLevel=42");
    }

    @Test
    public void deviceInfoCpuAndProcessStatus() throws Exception {
        start();
        int cores = Runtime.getRuntime().availableProcessors();
        // Core instances are numbered from 1, so instance cores holds the frequency of CPU index
        // cores − 1, and there is no instance cores + 1.
        String answers = get(DI + "X_CYDALOR-COM_DeviceInfo. " + DI + "X_CYDALOR-COM_CPU. " + DI + "ProcessStatus.",
                "ClientVersion=1.0", "WrapperVersion=" + torrofen.BuildConfig.FLAVOR_VERSION,
                "NumberOfCores=" + cores, "Usage=0", "CPUUsage=0", "Core." + cores + ".MaxFrequency="
                        + com.cydalor.torrofen.android.utils.CpuInfo.getMinMaxFreq(cores - 1).second);
        assertFalse(answers, answers.contains("Core." + (cores + 1) + "."));
    }

    @Test
    public void wifiDisabledEnabledConnected() throws Exception {
        start(ACCESS_FINE_LOCATION);
        WifiManager wifi = ctx().getSystemService(WifiManager.class);
        // With Wi-Fi disabled, only the status is answered and no SSID row appears.
        wifi.setWifiEnabled(false);
        String answers = get(W, "Status=Disabled");
        assertFalse(answers, answers.contains("SSID"));

        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        // 2437 MHz is channel 6 in the 2.4 GHz band (2412 + 5 × (6 − 1)); the expected standard is
        // g.
        shadowOf(info).setFrequency(2437);
        shadowOf(info).setLinkSpeed(54);
        shadowOf(info).setRssi(-58);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult scan = new ScanResult();
        scan.SSID = "Home";
        // WPA2 with CCMP, expected back as security mode WPA2 and encryption AES.
        scan.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        // only the mobile network is connected
        get(W, "Status=Enabled", "SSID=Home", "BSSID=00:11:22:33:44:55", "Channel=6", "SupportedStandards=g",
                "SecurityModeEnabled=WPA2", "EncryptionMode=AES", "RSSI=-58", "SignalQuality=3");

        // Registering a connected Wi-Fi network moves the status from Enabled to Connected.
        shadowOf(cm()).addNetwork(cm().getActiveNetwork(), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        get(W, "Status=Connected");
    }

    @Test
    public void storageRows() throws Exception {
        start();
        // Arguments are block count, free blocks and available blocks. With 4096-byte blocks, the
        // data directory's 40 free blocks give FreeStorage 163840, not its 30 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 50, 50);
        String s = "X_CYDALOR-COM_FileSystem.Storage.";
        get(DI + s, "1.Path=" + Environment.getDataDirectory().getAbsolutePath(), "1.FreeStorage=" + 40 * 4096,
                "1.TotalStorage=" + 100 * 4096, "2.Path=" + Environment.getExternalStorageDirectory().getAbsolutePath(),
                "2.FreeStorage=" + 50 * 4096, "2.TotalStorage=" + 200 * 4096);
    }

    @Test
    public void accessPointsFromTheWifiProfilesOnlyWithPermission() throws Exception {
        start(ACCESS_FINE_LOCATION, ACCESS_WIFI_STATE);
        for (String ssid : new String[] {"Home", "Work"}) {
            // Home has status CURRENT and Work has ENABLED; the expected access point statuses are
            // Enabled for Home and Disabled for Work.
            addProfile(ssid, ssid.equals("Home") ? WifiConfiguration.Status.CURRENT : WifiConfiguration.Status.ENABLED);
        }
        get("Device.WiFi.", "SSID.1.SSID=Home", "SSID.2.SSID=Work", "AccessPoint.1.SSIDReference=Device.WiFi.SSID.1",
                "AccessPoint.1.Status=Enabled", "AccessPoint.2.SSIDReference=Device.WiFi.SSID.2",
                "AccessPoint.2.Status=Disabled");
        // without ACCESS_WIFI_STATE the tables stay as they were
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_WIFI_STATE);
        // Reloads permissions so the hooks see ACCESS_WIFI_STATE as denied before the next get.
        SDK.loadPermissions(ctx());
        addProfile("Cafe", WifiConfiguration.Status.ENABLED);
        String answers = get("Device.WiFi.", "SSID.2.SSID=Work", "AccessPoint.2.Status=Disabled");
        // The profile added without permission must not appear, and the read must not fault.
        assertFalse(answers, answers.contains("Cafe") || answers.contains("fault"));
    }

    private static void addProfile(String ssid, int status) {
        WifiConfiguration profile = new WifiConfiguration();
        // Wrapped in double quotes, the way WifiConfiguration holds a plain-text SSID.
        profile.SSID = "\"" + ssid + "\"";
        profile.status = status;
        ctx().getSystemService(WifiManager.class).addNetwork(profile);
    }

    @Test
    public void installedPackagesWithoutSystemAndSelf() throws Exception {
        start();
        for (String name : new String[] {"org.example.user", "org.example.system"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // Only the package ending in "system" gets FLAG_SYSTEM; the answer must list just the
            // other one, as instance 1.
            info.applicationInfo.flags = name.endsWith("system") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(ctx().getPackageManager()).installPackage(info);
        }
        String answers = get(DI + "X_CYDALOR-COM_FileSystem.PackageManager.", "InstalledPackage.1.Name=org.example.user");
        assertFalse(answers, answers.contains("system"));
        // The agent's own package is left out as well.
        assertFalse(answers, answers.contains(ctx().getPackageName()));
    }

    @Test
    public void deviceOwnerPrivileges() throws Exception {
        start();
        get(DI + "X_CYDALOR-COM_DeviceOwner.", "HasPrivileges=false");
        // Making the agent's AdmReceiver the device owner turns HasPrivileges from false to true.
        shadowOf(ctx().getSystemService(android.app.admin.DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(ctx(), AdmReceiver.class));
        get(DI + "X_CYDALOR-COM_DeviceOwner.", "HasPrivileges=true");
    }
}
