package com.cydalor.torrofen.android.utils;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Device admin receiver of the SDK; device-owner rights allow silent package installs.
 */
public class AdmReceiver extends DeviceAdminReceiver {

    public static boolean hasDeviceOwnerPrivileges(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * Gives up the device-owner rights; nothing happens when the app does not hold them.
     */
    public static void removePrivileges(Context context) {
        if (hasDeviceOwnerPrivileges(context)) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.clearDeviceOwnerApp(context.getPackageName());
            Log.d(Constants.DEFAULT_LOG_TAG, "Device owner privileges removed");
        }
    }
}
