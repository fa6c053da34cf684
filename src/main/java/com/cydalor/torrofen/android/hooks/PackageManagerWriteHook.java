/*
 * Carries out a package action on the device when the PackageManager object is written. In the
 * checking pass it only checks that a written Action is one of Install, Uninstall or ExecuteApp.
 * In the applying pass it reads Action and Package back from the Datamodel and hands them to
 * ApkManager. Package is used as a file path for Install and is passed unchanged for the other two
 * actions. Each outcome returns a HookResponse with a result code and any error text.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.utils.ApkManager;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.datamodel.WriteHookRequest;
import com.cydalor.torrofen.type.CWMPResultCode;

import java.io.File;
import java.util.Locale;

class PackageManagerWriteHook implements WriteHook {

    private String tag;
    /**
     * Path this hook is registered under; the names Action and Package are appended to it
     * directly, so it must keep its trailing dot.
     */
    private final String object = "Device.DeviceInfo.X_CYDALOR-COM_FileSystem.PackageManager.";
    PackageManagerWriteHook(String tag) {
        this.tag = tag;
    }


    @Override
    public String name() {
        return object;
    }

    public HookResponse hook(WriteHookRequest request) {
        Utils.printHookInfo(tag, getClass().getSimpleName(), request);
        String description = null;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;

        // The applying pass reads the committed values from the Datamodel, while the checking pass
        // below only sees the single parameter carried in the request.
        if (!request.getStillChecking()) {
            try {
                Context context = (Context) request.getContext();
                //retrieve nodes which are impacted
                String action;
                action = Datamodel.get(object + "Action");
                String pkg = Datamodel.get(object + "Package");
                // A null Action makes the String switch throw NullPointerException, which the
                // catch below turns into INTERNAL_ERROR.
                switch(action) {
                    case "Install":
                        File f = new File(pkg);
                        // A missing file returns at once with INVALID_PARAMETER_VALUE, so
                        // installPackage is only reached with a file that exists.
                        if (!f.exists()) {
                            description = String.format(Locale.getDefault(), "file '%s' does not exist", pkg);
                            resultCode = CWMPResultCode.INVALID_PARAMETER_VALUE;
                            Log.e(tag, description);
                            return new HookResponse.Builder().withDescription(description).withResultCode(resultCode).build();
                        }
                        ApkManager.installPackage(context, f);
                        break;
                    case "Uninstall":
                        ApkManager.uninstallPackage(context, pkg);
                        break;
                    case "ExecuteApp":
                        ApkManager.startPackage(context, pkg);
                        break;
                    // An unknown action gets INVALID_PARAMETER_VALUE with a null description, and
                    // nothing is called on ApkManager.
                    default:
                        resultCode = CWMPResultCode.INVALID_PARAMETER_VALUE;
                }
            } catch (Exception e) {
                description = e.toString();
                Log.e(tag, this.getClass().getSimpleName(), e);
                resultCode = CWMPResultCode.INTERNAL_ERROR;
            }
        } else {
            String shortName = request.getName();
            String value = request.getValue();
            // Only a non-null Action value is checked; writes to other parameters, or a null
            // value, pass with SUCCESS.
            if (shortName != null && shortName.equals("Action") && value != null) {
                switch (value) {
                    case "Install":
                    case "Uninstall":
                    case "ExecuteApp":
                        // valid action, nothing to do while checking
                        break;
                    default:
                        resultCode = CWMPResultCode.INVALID_PARAMETER_VALUE;
                        break;
                }
            }
        }

        return new HookResponse.Builder()
                .withDescription(description)
                .withResultCode(resultCode)
                .build();
    }

    public void cleanup() {
    }

}
