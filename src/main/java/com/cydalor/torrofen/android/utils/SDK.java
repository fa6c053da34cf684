/*
 * Caches Android runtime-permission results and applies per-flavor rules that limit which library
 * methods outside code may call. loadPermissions checks a fixed permission list, widened by API
 * level and flavor, and stores each grant result in the static permissions map that hasPermission
 * reads, so hasPermission answers false until loadPermissions has run. requestUserPermission
 * builds the same list and opens the system dialog for the permissions still missing. blockedCall
 * reads the tables filled by the static block, and because getFlavor returns the constant "isp",
 * the isp rules are in force.
 */
package com.cydalor.torrofen.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SDK {

    /**
     * Grant state per permission name, written only by loadPermissions; a grant made later is seen
     * only after loadPermissions runs again.
     */
    private static HashMap<String, Boolean> permissions = new HashMap<>();

    /**
     * Flavors in which blockedCall checks callers; for any other flavor it returns false at once.
     */
    private static HashSet<String> restrictedFlavors = new HashSet<>();
    /**
     * Method-name allowlist per restricted flavor; a restricted flavor with no entry here makes
     * blockedCall block every outside call.
     */
    private static HashMap<String, HashSet<String>> flavors  = new HashMap<>();
    static
    {
        // Methods that callers outside the SDK may use in the restricted "isp" flavor.
        HashSet<String> ispMethods = new HashSet<>(Arrays.asList("Builder", "withKey", "withEvents", "withTLSCacert",
                "withTaskType", "build"));
        // isp goes in both tables: restrictedFlavors turns the checks on, and the flavors entry
        // supplies the allowlist.
        restrictedFlavors.add("isp");
        flavors.put("isp", ispMethods);
    }

    public static boolean isISPFlavor() {
        return getFlavor().equals("isp");
    }
    public static boolean isCydalorFlavor() {
        return getFlavor().equals("cydalor");
    }

    public static void loadPermissions(Context context) {

        String[] permissionsToCheck = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
        };

        // Copied into an ArrayList because Arrays.asList is fixed-size and the add calls below
        // would throw UnsupportedOperationException.
        List<String> userPermissions = new ArrayList<>(Arrays.asList(permissionsToCheck));

        // ACCESS_BACKGROUND_LOCATION exists from API 29 (Q); on older releases the list keeps only
        // the seven base entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            userPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // Extra permissions only for the "cydalor" flavor. With getFlavor returning "isp" they are
        // never added.
        if (SDK.isCydalorFlavor()) {
            userPermissions.add(Manifest.permission.REBOOT);
            userPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            userPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        for (String permission: userPermissions) {
            boolean granted =
                    ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
            permissions.put(permission, granted);
        }
        Log.d("com.cydalor.torrofen", "Loading SDK permissions");
    }

    /**
     * A permission never checked by loadPermissions, such as one outside its list, reports false
     * just like a denied one.
     */
    public static boolean hasPermission(String permission) {
        try {
            Boolean value = permissions.get(permission);
            return value != null ? value.booleanValue() : false;
        }
        catch (NullPointerException e) {
            Log.e("com.cydalor.torrofen", "hasPermission:", e);
            return false;
        }
    }

    /**
     * Returns true when a permission dialog was opened and false when nothing was left to ask. The
     * answer reaches the activity's onRequestPermissionsResult and is not written into the
     * permissions map, so loadPermissions must run again.
     */
    public static boolean requestUserPermission(Activity activity)
    {
        ArrayList<String> permissionsToSkip = new ArrayList<>();

        String[] permissionsToCheck = new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE
        };

        List<String> userPermissions = new ArrayList<>(Arrays.asList(permissionsToCheck));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            userPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        if (SDK.isCydalorFlavor()) {
            userPermissions.add(Manifest.permission.REBOOT);
            userPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            userPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        for (String permission: userPermissions) {
            // shouldShowRequestPermissionRationale turns true once the user has denied a
            // permission without asking not to be asked again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ||
                    ContextCompat.checkSelfPermission(activity, permission)
                            == PackageManager.PERMISSION_GRANTED) {
                permissionsToSkip.add(permission);
            }
        }

        if (permissionsToSkip.size() > 0) {
            // Leaves out permissions that are already granted or need a rationale,
            // so the request dialog only asks for the remaining ones.
            userPermissions.removeAll(permissionsToSkip);
        }

        // Example on API 29 in the isp flavor: eight permissions are listed; with seven granted,
        // the array holds only the remaining one.
        if (userPermissions.size() > 0) {
            String[] permissionsToRequest = new String[userPermissions.size()];
            userPermissions.toArray(permissionsToRequest);
            ActivityCompat.requestPermissions(activity, permissionsToRequest, Constants.PERMISSION_REQUEST_CODE);
            return true;
        }
        return false;
    }

    /**
     * A null argument throws with the message below; a non-Context object fails the cast with
     * ClassCastException.
     */
    public static Context getContext(Object context) throws RuntimeException {
        if (context == null)
            throw new RuntimeException("no application context is available");
        return (Context) context;
    }

    public static String getVersion() {
        return "abrop012";
    }

    /**
     * Returns true when the call should be refused. In isp, an outside caller reaching build
     * passes, while one reaching a method not in the allowlist is blocked. The array must be
     * longer than both Constants indexes.
     */
    public static boolean blockedCall(StackTraceElement[] stackTraceElements) {
        String flavor = getFlavor();
        if (!restrictedFlavors.contains(flavor))
            return false;
        // Frames from the library's own Android package pass whatever method they call.
        if (stackTraceElements[Constants.CALLER_STACK_INDEX].getClassName().startsWith("com.cydalor.torrofen.android"))
            return false;
        HashSet<String> allowedMethods = flavors.get(flavor);
        if (allowedMethods == null)
            return true;        
        return !allowedMethods.contains(stackTraceElements[Constants.CALLEE_STACK_INDEX].getMethodName());
    }

    public static void requestBackgroundLocationPermission(Activity activity) {
        // Uses the literal request code 2, so the activity's result handler tells this request
        // apart by that number.
        ActivityCompat.requestPermissions(
                activity, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
    }

    public static String getFlavor() {
        return "isp";
    }
}
