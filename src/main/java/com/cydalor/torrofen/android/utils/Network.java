/*
 * Asks Android's ConnectivityManager whether a network is up and which interface the active
 * network uses.
 */
package com.cydalor.torrofen.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class Network
{
    public static boolean isInternetAvailable(Context context)
    {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available; when there is no active network
        // the result is false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * From API 23 the active Network gives the interface name directly. Below API 23, or when no
     * network is active, the legacy path scans all networks and returns "unknown" if none matches.
     */
    public static String getActiveNetworkInterface(Context context)
    {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String activeNic = Constants.UNKNOWN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            android.net.Network net = cm.getActiveNetwork();
            if (net != null)
                return cm.getLinkProperties(net).getInterfaceName();
        }

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo != null)
        {
            for (android.net.Network net : cm.getAllNetworks())
            {
                NetworkInfo networkInfo = cm.getNetworkInfo(net);
                // Networks are matched by comparing the text form of their NetworkInfo with that
                // of the active one; the first equal string wins.
                if (networkInfo.toString().equals(activeNetworkInfo.toString()))
                {
                    activeNic = cm.getLinkProperties(net).getInterfaceName();
                    break;
                }
            }
        }

        return activeNic;
    }
}
