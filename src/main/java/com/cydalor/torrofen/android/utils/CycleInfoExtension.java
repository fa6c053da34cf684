/*
 * Takes one cell-info snapshot from Mobile.getData when it is constructed and derives a
 * signal-strength figure and a failure reason from it. Every later call therefore reports that
 * same snapshot.
 */
package com.cydalor.torrofen.android.utils;

import android.content.Context;
import android.os.Build;

import com.cydalor.torrofen.android.jni.JNI;
import com.cydalor.torrofen.android.telephony.CellInfo;
import com.cydalor.torrofen.android.telephony.FailureReason;
import com.cydalor.torrofen.android.telephony.Mobile;
import com.cydalor.torrofen.events.EventExtension;

public class CycleInfoExtension extends EventExtension
{
    private final CellInfo cellInfo;

    public CycleInfoExtension()
    {
        cellInfo = Mobile.getData((Context) JNI.get_context(), 0);
    }

    /**
     * Reports a value only when the failure reason is NO_FAILURE, CELL_INFO_NOT_READY or
     * DUAL_SIM_INDECISION. It picks RSSI for WiFi and 2G. For 3G and 4G it picks RSSI from Android
     * 10 upward, and below that RSCP for 3G and RSRP for 4G. Any other failure reason or mode,
     * such as 5G, gives Constants.UNAVAILABLE.
     */
    public int getSignalStrength()
    {
        FailureReason failure = getFailure();
        if (failure == FailureReason.NO_FAILURE || failure == FailureReason.CELL_INFO_NOT_READY || failure == FailureReason.DUAL_SIM_INDECISION)
        {
            switch (cellInfo.getWanMode())
            {
                case "WiFi":
                case "2G":
                    return cellInfo.getRssi();
                case "3G":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        return cellInfo.getRssi();
                    else
                        return cellInfo.getRscp();
                case "4G":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        return cellInfo.getRssi();
                    else
                        return cellInfo.getRsrp();
            }
        }
        return Constants.UNAVAILABLE;
    }

    public FailureReason getFailure()
    {
        return cellInfo.getFailureReason();
    }
}
