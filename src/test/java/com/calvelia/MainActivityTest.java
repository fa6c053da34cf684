package com.calvelia;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the client app the way Android runs it: MainActivity is created, started and resumed, the
 * permissions asked by the React Native side are granted, and the activity is destroyed. The log
 * goes to the console. The key MainActivity ships is refused by the licence check, which it logs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static {
        System.setProperty("java.vendor", "The Android Project");
    }

    @Test
    public void startsAndLogsTheRefusedKey() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();

        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE};
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        controller.get().onRequestPermissionsResult(1, permissions, granted);

        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.cydalor.torrofen")) {
            if (item.type == Log.ERROR && item.throwable != null && item.throwable.getMessage().contains("licence")) {
                refused = true;
            }
        }
        controller.pause().stop().destroy();
        assertTrue("the licence check refuses the shipped key", refused);
    }
}
