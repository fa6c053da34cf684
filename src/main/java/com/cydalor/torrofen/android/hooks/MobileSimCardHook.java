/*
 * Answers a read of the SIM card table by listing every SIM that SimCard.getAllSimCardInfo reports
 * and writing one table instance per card with its IMEI, operator and state. Instances are taken
 * in list order, each from the one before, and the last one reached is passed to
 * clearNextInstances. A failure whose text mentions a missing permission is swallowed, so the
 * response stays SUCCESS; other failures become INTERNAL_ERROR.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.telephony.SimCard;
import com.cydalor.torrofen.android.telephony.SimCardInfo;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.datamodel.Table;
import com.cydalor.torrofen.type.CWMPResultCode;

import java.util.List;

class MobileSimCardHook implements ReadHook {

    private String tag;
    private final String objectName = "Device.DeviceInfo.X_CYDALOR-COM_Mobile.SimCard.";

    MobileSimCardHook(String tag) {
        this.tag = tag;
    }

    @Override
    public HookResponse hook(ReadHookRequest request) {
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        String description = null;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;

        try {
            Context context = SDK.getContext(request.getContext());
            Table table = Datamodel.getObjectInstance(objectName);
            List<SimCardInfo> simCardInfoList = SimCard.getAllSimCardInfo(context);
            for (SimCardInfo simCardInfo : simCardInfoList) {
                // Each card advances to a new instance; with an empty list no instance is taken,
                // and clearNextInstances receives the object instance from getObjectInstance.
                table = Datamodel.getNextInstance(table);
                Datamodel.set(table, "IMEI", simCardInfo.getIMEI());
                Datamodel.set(table, "Operator", simCardInfo.getOperator());
                Datamodel.set(table, "State", simCardInfo.getState());
            }
            Datamodel.clearNextInstances(table);
        } catch (Exception ex) {
            // The message is matched by substring on toString(); in that case nothing is logged,
            // description stays null, and any instances written before the throw remain.
            if (!ex.toString().contains("no permission was given to call this method")) {
                description = ex.toString();
                Log.e(tag, this.getClass().getSimpleName(), ex);
                resultCode = CWMPResultCode.INTERNAL_ERROR;
            }
        }
        return new HookResponse.Builder().withResultCode(resultCode).withDescription(description).build();

    }

    @Override
    public void cleanup() {
    }

    @Override
    public String name() {
        return objectName;
    }
}
