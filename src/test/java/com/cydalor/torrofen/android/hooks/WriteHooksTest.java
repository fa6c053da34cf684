/*
 * Drives the agent's write hooks end to end. Each test sends get, set, add or delete requests
 * through Agent.acs, then checks what reached the Robolectric shadows (Wi-Fi, notifications,
 * package manager, device policy, started services) or the stored parameter values. The hooks go
 * into the static Datamodel only once. Every test takes a CoreLog mark, then starts a fresh Agent,
 * and @After closes it. Requests passed to one Agent.acs call run in order, so a set can rely on
 * instances that earlier add requests in the same call created.
 */
package com.cydalor.torrofen.android.hooks;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.Agent;
import com.cydalor.torrofen.android.AxSettings;
import com.cydalor.torrofen.android.cnr.CoreLog;
import com.cydalor.torrofen.android.activities.ImagePickerActivity;
import com.cydalor.torrofen.android.activities.MessageNotificationActivity;
import com.cydalor.torrofen.android.activities.ScanQRActivity;
import com.cydalor.torrofen.android.cnr.XMPPNotificationService;
import com.cydalor.torrofen.android.utils.AdmReceiver;
import com.cydalor.torrofen.android.utils.Constants;
import com.cydalor.torrofen.android.utils.UserCredentials;
import com.cydalor.torrofen.datamodel.WriteHook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The write hooks carry out what the ACS stand-in sets, adds and deletes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WriteHooksTest.ClearableOwner.class)
public class WriteHooksTest {

    /**
     * Robolectric keeps the device owner but does not clear it as Android does.
     */
    @Implements(DevicePolicyManager.class)
    public static class ClearableOwner extends ShadowDevicePolicyManager {
        /**
         * Robolectric calls this in place of DevicePolicyManager.clearDeviceOwnerApp. It nulls the
         * owner only when the named package is the current owner, so a call for another package
         * leaves the owner set. After clearing, isDeviceOwnerApp answers false, as
         * removePrivilegesClearsTheDeviceOwner checks.
         */
        @Implementation
        protected void clearDeviceOwnerApp(String packageName) {
            if (isDeviceOwnerApp(packageName)) {
                // The field is static, so clearing it affects every DevicePolicyManager shadow in
                // the process, not only this instance.
                ReflectionHelpers.setStaticField(ShadowDevicePolicyManager.class, "deviceOwner", null);
            }
        }
    }

    private static final String TAG = "com.cydalor.torrofen";
    /**
     * Both prefixes end with a dot so a parameter name is appended directly; for example, PM +
     * "Action" gives the full Action parameter path.
     */
    private static final String PM = "Device.DeviceInfo.X_CYDALOR-COM_FileSystem.PackageManager.";
    private static final String NOTE = "Device.DeviceInfo.X_CYDALOR-COM_Notification.";
    private static boolean registered;

    private int mark;
    private Context context;

    @Before
    public void start() throws Exception {
        if (!registered) {
            // as the Cydalor flavor's Hooks does
            for (WriteHook hook : new WriteHook[] {new AccessPointInstanceWriteHook(TAG), new SSIDWriteHook(TAG),
                    new RebootHook(TAG), new SSIDInstanceWriteHook(TAG), new XMPPConnectionServerHook(TAG),
                    new PackageManagerWriteHook(TAG), new NotificationWriteHook(TAG), new DeviceOwnerWriteHook(TAG)}) {
                Datamodel.registerWriteHook(hook);
            }
            Datamodel.registerReadHook(new NotificationReadHook(TAG));
            registered = true;
        }
        // Taken before Agent.start so that waitForLog, which hands it to CoreLog.await, matches
        // only lines logged during this test and not an earlier test's Inform.
        mark = CoreLog.mark();
        Agent.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
        context = Agent.context();
    }

    @After
    public void close() {
        Agent.close();
    }

    /** @return the answer line of one set request */
    private static String set(String... pairs) throws Exception {
        // All pairs go into one set request, so they are checked and stored together. The answer
        // text repeats the request as a "> " line first, so index 1 is the first answer line, such
        // as "status 0" or "fault 9007 ...".
        return Agent.acs("set " + String.join(" ", pairs)).split("\n")[1];
    }

    private void waitForLog(String line) throws Exception {
        CoreLog.await(mark, line);
    }

    private WifiManager wifi() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps a notification: the activity its intent names is created with that intent. */
    private <T extends Activity> T open(int id, Class<T> activity) {
        // The notification's PendingIntent is unwrapped through its shadow to the Intent it was
        // built with. The assertion fails early if a tap would open a different activity.
        Intent intent = shadowOf(shadowOf(notifications()).getNotification(id).contentIntent).getSavedIntent();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        // setup() drives create, start and resume with that intent, so the activity's start-up
        // code runs as it would on a real tap.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void newPeriodicIntervalIsKeptAndRuns() throws Exception {
        // An interval of 1 second is kept in AxSettings, and the periodic schedule must then send
        // an Inform with event code 2 PERIODIC.
        assertEquals("status 0", set("Device.ManagementServer.PeriodicInformInterval=1"));
        assertEquals(1, AxSettings.restore(context).getPeriodic());
        waitForLog("Inform: 2 PERIODIC");
    }

    @Test
    public void neighbouringScanWritesOneRowPerNeighbour() throws Exception {
        // 2437 MHz is channel 6 and 5180 MHz is channel 36; the [ESS] capabilities of the second
        // row carry no security.
        shadowOf(wifi()).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP]", -40, 2437),
                ShadowScanResult.newInstance("Cafe", "aa:bb:cc:dd:ee:02", "[ESS]", -70, 5180)));
        String diag = "Device.WiFi.NeighboringWiFiDiagnostic.";
        assertEquals("status 0", set(diag + "DiagnosticsState=Requested"));
        String got = Agent.acs("get " + diag);
        assertTrue(got, got.contains(diag + "DiagnosticsState=Completed"));
        // Rows follow scan order. Home becomes Result.1 with WPA2 taken from [WPA2-PSK-CCMP], and
        // Cafe becomes Result.2 with channel 36.
        assertTrue(got, got.contains(diag + "Result.1.SSID=Home") && got.contains(diag + "Result.1.SecurityModeEnabled=WPA2")
                && got.contains(diag + "Result.2.Channel=36") && got.contains(diag + "ResultNumberOfEntries=2"));
        // Completion also triggers an Inform with event 8 DIAGNOSTICS COMPLETE.
        waitForLog("Inform: 8 DIAGNOSTICS COMPLETE");

        // a later scan replaces the rows; no scan results end as Error
        shadowOf(wifi()).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Cafe", "aa:bb:cc:dd:ee:02", "[ESS]", -70, 5180)));
        set(diag + "DiagnosticsState=Requested");
        // With one result the count drops from 2 to 1, so rows from the earlier scan are not kept.
        got = Agent.acs("get " + diag + "ResultNumberOfEntries");
        assertTrue(got, got.contains("ResultNumberOfEntries=1"));
        shadowOf(wifi()).setScanResults(Collections.emptyList());
        set(diag + "DiagnosticsState=Requested");
        // Each of the two paths in one get produces its own path=value line.
        got = Agent.acs("get " + diag + "DiagnosticsState " + diag + "ResultNumberOfEntries");
        assertTrue(got, got.contains("DiagnosticsState=Error") && got.contains("ResultNumberOfEntries=0"));
    }

    @Test
    public void ssidAddsConnectsAndRemovesItsWifiProfile() throws Exception {
        // the second AccessPoint references the SSID
        Agent.acs("add Device.WiFi.SSID.", "add Device.WiFi.AccessPoint.", "add Device.WiFi.AccessPoint.",
                "set Device.WiFi.AccessPoint.2.SSIDReference=Device.WiFi.SSID.1 Device.WiFi.AccessPoint.2.Security.KeyPassphrase=secret12");
        // Setting the SSID name and enabling it creates the Android profile. The passphrase comes
        // from AccessPoint.2, which references SSID.1; AccessPoint.1 has no reference.
        assertEquals("status 0", set("Device.WiFi.SSID.1.SSID=Home", "Device.WiFi.SSID.1.Enable=1"));
        List<WifiConfiguration> profiles = wifi().getConfiguredNetworks();
        assertEquals(1, profiles.size());
        // WifiConfiguration holds SSID and preSharedKey inside double quotes, so Home is stored as
        // "Home".
        assertEquals("\"Home\"", profiles.get(0).SSID);
        assertEquals("\"secret12\"", profiles.get(0).preSharedKey);

        assertEquals("status 0", set("Device.WiFi.AccessPoint.2.Enable=1"));
        // The connect happens asynchronously. This polls every 20 ms for at most 250 rounds (about
        // 5 seconds) before the assertion reads the last enabled network.
        for (int i = 0; i < 250 && shadowOf(wifi()).getLastEnabledNetwork() == null; i++) {
            Thread.sleep(20);
        }
        // The last enabled network is a pair whose first value is the network id; it must be the
        // profile created above.
        assertEquals(profiles.get(0).networkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);

        // Deleting the SSID instance reaches the Wi-Fi hooks as a delete notice, which must also
        // remove the profile.
        assertTrue(Agent.acs("delete Device.WiFi.SSID.1.").contains("status 0"));
        assertTrue(wifi().getConfiguredNetworks().isEmpty());
    }

    @Test
    public void rebootRunsTheRebootCommandOnlyForNow() throws Exception {
        // no su on this machine: the attempt to run it is the answer
        String now = set("Device.DeviceInfo.X_CYDALOR-COM_Reboot.Requested=Now");
        // Requested=Now tries to run /system/bin/su, which this JVM lacks, so the failure comes
        // back as fault 9002 quoting the command. Later answers status 0 without running anything.
        assertTrue(now, now.startsWith("fault 9002") && now.contains("\"/system/bin/su\""));
        assertEquals("status 0", set("Device.DeviceInfo.X_CYDALOR-COM_Reboot.Requested=Later"));
    }

    @Test
    public void packagesAreInstalledUninstalledAndLaunched() throws Exception {
        File apk = new File(context.getFilesDir(), "app.apk");
        // Only the file's existence matters for these requests; two bytes are not a real package.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        assertEquals("status 0", set(PM + "Action=Install", PM + "Package=" + apk));
        // Without device-owner rights, install asks the user: it posts a notification whose tap
        // intent is ACTION_INSTALL_PACKAGE.
        Intent install = shadowOf(shadowOf(notifications()).getNotification(Constants.PACKAGE_MANAGER_NOTIFICATION_ID)
                .contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The file under getFilesDir is handed to the installer through the app's content provider
        // as files/app.apk, not as a file path.
        assertEquals("content://com.cydalor.torrofen.provider/files/app.apk", install.getDataString());
        assertEquals("status 0", set(PM + "Action=Uninstall", PM + "Package=com.example.app"));
        Intent uninstall = shadowOf(shadowOf(notifications()).getNotification(Constants.PACKAGE_MANAGER_NOTIFICATION_ID)
                .contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.app", uninstall.getDataString());

        ComponentName main = new ComponentName("com.example.app", "com.example.app.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // No Package is given, so ExecuteApp uses com.example.app, stored by the uninstall set
        // above. It starts the launcher activity registered just before.
        assertEquals("status 0", set(PM + "Action=ExecuteApp"));
        assertEquals(main, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());

        // with device-owner rights: no one asked
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(context, AdmReceiver.class));
        assertEquals("status 0", set(PM + "Action=Install", PM + "Package=" + apk));
        assertEquals(1, context.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals("status 0", set(PM + "Action=Uninstall", PM + "Package=com.example.app"));
        assertTrue(shadowOf(context.getPackageManager().getPackageInstaller())
                .getLastUninstalledStatusReceiver("com.example.app") != null);

        // A path to no file is refused with fault 9007 and the path in the fault text, even while
        // device-owner rights are set.
        String missing = set(PM + "Action=Install", PM + "Package=/no/such.apk");
        assertTrue(missing, missing.startsWith("fault 9007") && missing.contains("/no/such.apk"));
    }

    @Test
    public void notificationsOpenTheirActivities() throws Exception {
        // The quotes let the message hold a blank, and the request splitter drops them, so the
        // notification text is Hello there.
        assertEquals("status 0", set(NOTE + "Action=message", NOTE + "Message=\"Hello there\""));
        assertEquals("Hello there", shadowOf(notifications()).getNotification(Constants.MESSAGE_NOTIFICATION_ID)
                .extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        open(Constants.MESSAGE_NOTIFICATION_ID, MessageNotificationActivity.class);
        // Opening the message activity cancels its notification.
        assertEquals(null, shadowOf(notifications()).getNotification(Constants.MESSAGE_NOTIFICATION_ID));

        // the code scanner and the image picker answer their activities
        assertEquals("status 0", set(NOTE + "Action=scan-code"));
        ShadowActivity scan = shadowOf(open(Constants.SCAN_QR_NOTIFICATION_ID, ScanQRActivity.class));
        // ScanQRActivity starts a scanner for a result. Feeding back SCAN_RESULT code-42 makes it
        // store that text as LastQRMessage.
        scan.receiveResult(scan.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "code-42"));
        assertTrue(Agent.acs("get " + NOTE + "LastQRMessage").contains("LastQRMessage=code-42"));

        assertEquals("status 0", set(NOTE + "Action=sign"));
        ShadowActivity picker = shadowOf(open(Constants.IMAGE_PICKER_NOTIFICATION_ID, ImagePickerActivity.class));
        Uri image = Uri.parse("content://media/external/images/sign.png");
        // The picked URI is served from three bytes. The picker must copy them into the transfer
        // directory under the URI's last segment, sign.png.
        shadowOf(context.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        picker.receiveResult(picker.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
        File kept = new File((String) com.cydalor.torrofen.TorroFen.getEnv(Constants.ENV_TRANSFER_FILE_PATH), "sign.png");
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, Files.readAllBytes(kept.toPath())));
    }

    @Test
    public void removePrivilegesClearsTheDeviceOwner() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without ClearableOwner the shadow would keep this owner even after the hook asks Android
        // to clear it.
        shadowOf(dpm).setDeviceOwner(new ComponentName(context, AdmReceiver.class));
        assertEquals("status 0", set("Device.DeviceInfo.X_CYDALOR-COM_DeviceOwner.Action=remove-privileges"));
        assertFalse(dpm.isDeviceOwnerApp(context.getPackageName()));
    }

    @Test
    public void xmppSettingsStartTheServiceWithTheirCredentials() throws Exception {
        String c = "Device.XMPP.Connection.1.";
        // Connection.1 and its Server.1 must exist before their parameters can be set.
        Agent.acs("add Device.XMPP.Connection.", "add " + c + "Server.");
        // All seven values are set in one request. The service intent that follows carries them as
        // a serialized UserCredentials extra.
        assertEquals("status 0", set(c + "Username=cpe", c + "Password=pw", c + "Domain=acs.example", c + "Resource=dev",
                c + "KeepAliveInterval=60", c + "Server.1.ServerAddress=127.0.0.1", c + "Server.1.Port=5222"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(XMPPNotificationService.class.getName(), started.getComponent().getClassName());
        UserCredentials credentials = (UserCredentials) started.getSerializableExtra("credentials");
        // KeepAliveInterval 60 comes back as 60000L, seconds turned into milliseconds, and the
        // port as the int 5222.
        assertEquals(Arrays.asList("cpe", "pw", "acs.example", "dev", "127.0.0.1", 5222, 60000L),
                Arrays.asList(credentials.getUsername(), credentials.getPassword(), credentials.getDomain(),
                        credentials.getResource(), credentials.getHost(), credentials.getPort(), credentials.getKeepAlive()));
    }

    @Test
    public void refusesWhatTheHooksCheck() throws Exception {
        // Two adds, six sets and one get. DiagnosticsState=None, SSID and AccessPoint Enable=0,
        // action Reinstall, action alert and DeviceOwner action keep are each answered with fault
        // 9007.
        String got = Agent.acs("add Device.WiFi.SSID.", "add Device.WiFi.AccessPoint.",
                "set Device.WiFi.NeighboringWiFiDiagnostic.DiagnosticsState=None",
                "set Device.WiFi.SSID.1.Enable=0",
                "set Device.WiFi.AccessPoint.1.Enable=0",
                "set " + PM + "Action=Reinstall",
                "set " + NOTE + "Action=alert",
                "set Device.DeviceInfo.X_CYDALOR-COM_DeviceOwner.Action=keep",
                "get Device.WiFi.SSID.1.Enable");
        // Splitting on the fault prefix with limit -1 gives one piece more than there are matches,
        // so length minus 1 counts the faults: 6 here.
        assertEquals(got, 6, got.split("\nfault 9007 ", -1).length - 1);
        // nothing refused was stored
        assertTrue(got, got.contains("Device.WiFi.SSID.1.Enable=false"));
    }
}
