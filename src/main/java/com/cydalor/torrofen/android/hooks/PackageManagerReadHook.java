/*
 * Answers a read of the installed-package list by enumerating packages through the Android package
 * manager and writing each name to a new instance of the InstalledPackage table. Packages flagged
 * as system packages and the app's own package are skipped, and null names are written as "n/a".
 * After the loop the last instance reached is passed to clearNextInstances. Any exception becomes
 * INTERNAL_ERROR.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.datamodel.Table;
import com.cydalor.torrofen.type.CWMPResultCode;

import java.util.List;

class PackageManagerReadHook implements ReadHook {

    private String tag;
    private final String object = "Device.DeviceInfo.X_CYDALOR-COM_FileSystem.PackageManager.";

    PackageManagerReadHook(String tag) {
        this.tag = tag;
    }

    private boolean isSystemPackage(PackageInfo pInfo) {
        // A package with the FLAG_SYSTEM bit set in its application flags counts as a system
        // package, whatever other bits are set.
        return ((pInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    private boolean isSelfPackage(PackageInfo pInfo, Context context) {
        // A null package name is replaced by "n/a" before comparing, so equals never receives null
        // and such a package is not treated as this app.
        return context.getPackageName().equals(pInfo.packageName != null ? pInfo.packageName : "n/a");
    }
    @Override
    public HookResponse hook(ReadHookRequest request) {
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        String description = null;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;

        try {
            // The request context is cast directly here, where the other hooks pass it through
            // SDK.getContext; a context of another type throws ClassCastException and yields
            // INTERNAL_ERROR.
            Context context = (Context) request.getContext();
            PackageManager pm = context.getPackageManager();
            // Flag 0 asks for no optional package details; only packageName and applicationInfo
            // are used below.
            List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
            Table table = Datamodel.getObjectInstance(object + "InstalledPackage.");
            for (PackageInfo packageInfo : packageInfos) {
                if (!isSystemPackage(packageInfo) && !isSelfPackage(packageInfo, context)) {
                    table = Datamodel.getNextInstance(table);
                    Datamodel.set(table, "Name", (packageInfo.packageName != null ? packageInfo.packageName : "n/a"));
                }
            }
            Datamodel.clearNextInstances(table);
        } catch(Exception ex) {
            description = ex.toString();
            Log.e(tag, this.getClass().getSimpleName(), ex);
            resultCode = CWMPResultCode.INTERNAL_ERROR;
        }

        return new HookResponse.Builder().withDescription(description).withResultCode(resultCode).build();
    }

    @Override
    public String name() {
        return object;
    }

    @Override
    public void cleanup() {
    }
}
