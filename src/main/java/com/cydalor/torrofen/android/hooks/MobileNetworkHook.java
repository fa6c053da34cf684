/*
 * Answers a read of the mobile network object by gathering current cell and radio measurements and
 * storing them as one instance of the Network table. The hook first reads the last recorded cell
 * id from the data model and hands it to Mobile.getData, whose CellInfo result also reports
 * whether the cell id changed. It then takes the next table instance and writes each measurement
 * under a fixed parameter name. Only on a cell change while not on WiFi does it record the change
 * time and store the new cell id for the next call. An error at any step yields INTERNAL_ERROR.
 */
package com.cydalor.torrofen.android.hooks;

import android.content.Context;

import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.telephony.CellInfo;
import com.cydalor.torrofen.android.telephony.Mobile;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Utils;
import com.cydalor.torrofen.datamodel.HookResponse;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.ReadHookRequest;
import com.cydalor.torrofen.datamodel.Table;
import com.cydalor.torrofen.type.CWMPResultCode;

class MobileNetworkHook implements ReadHook {

    private String tag;
    private final String objectName = "Device.DeviceInfo.X_CYDALOR-COM_Mobile.Network.";

    MobileNetworkHook(String tag) {
        this.tag = tag;
    }

    @Override
    public String name() {
        return objectName;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public HookResponse hook(ReadHookRequest request) {
        Utils.printHookInfo(tag, this.getClass().getSimpleName(), request);
        String description = null;
        CWMPResultCode resultCode = CWMPResultCode.SUCCESS;

        try {
            Context context = SDK.getContext(request.getContext());
            // Passed to Mobile.getData, and rewritten near the end of the try block only on a
            // recorded change, so each call sees the cell id stored by the last call that recorded
            // one; this read must come before getData.
            Integer lastCellIdRead = Datamodel.get("Device.DeviceInfo.X_CYDALOR-COM_Mobile.LastCellIdRead");

            // ------------------------------- Read Mobile Info -----------------------------------
            CellInfo cellInfo = Mobile.getData(context, lastCellIdRead);
            // Calling toString here also means a null CellInfo throws at this point and ends in
            // INTERNAL_ERROR before anything is written.
            Log.d(tag, "CellInfo: " + cellInfo.toString());
            // -----------------------------------------------------------------------------------

            Table table = Datamodel.getObjectInstance(objectName);
            // -------------------------- Write Network get nextInstance --------------------------
            table = Datamodel.getNextInstance(table);
            // All fields go into the single instance just obtained; a getter that throws stops the
            // sequence of writes midway, leaving earlier fields set while the response reports
            // INTERNAL_ERROR.
            Datamodel.set(table, "ARFCN", cellInfo.getArfcn());
            Datamodel.set(table, "Bands", cellInfo.getBands());
            Datamodel.set(table, "Bandwidth", cellInfo.getBandwidth());
            Datamodel.set(table, "BitErrorRate", cellInfo.getBitErrorRate());
            Datamodel.set(table, "BSIC", cellInfo.getBsic());
            Datamodel.set(table, "CellId", cellInfo.getCellId());
            Datamodel.set(table, "CGI", cellInfo.getCgi());
            Datamodel.set(table, "CQI", cellInfo.getCqi());
            Datamodel.set(table, "ECI", cellInfo.getEci());
            Datamodel.set(table, "EcNo", cellInfo.getEcno());
            Datamodel.set(table, "eNodeB", cellInfo.geteNodeB());
            Datamodel.set(table, "IMSI", cellInfo.getImsi());
            Datamodel.set(table, "LAC", cellInfo.getLac());
            Datamodel.set(table, "NetworkType", cellInfo.getNetworkType());
            Datamodel.set(table, "PCI", cellInfo.getPci());
            Datamodel.set(table, "PSC", cellInfo.getPsc());
            Datamodel.set(table, "Roaming", cellInfo.isRoaming());
            Datamodel.set(table, "RSCP", cellInfo.getRscp());
            Datamodel.set(table, "RSRP", cellInfo.getRsrp());
            Datamodel.set(table, "RSRQ", cellInfo.getRsrq());
            Datamodel.set(table, "RSSI", cellInfo.getRssi());
            Datamodel.set(table, "SNR", cellInfo.getSnr());
            Datamodel.set(table, "SS-RSRP", cellInfo.getSsRsrp());
            Datamodel.set(table, "SS-RSRQ", cellInfo.getSsRsrq());
            Datamodel.set(table, "SS-SINR", cellInfo.getSsSinr());
            Datamodel.set(table, "TAC", cellInfo.getTac());
            Datamodel.set(table, "TimingAdvance", cellInfo.getTimingAdvance());
            Datamodel.set(table, "WANMode", cellInfo.getWanMode());
            // State stores the value returned by getValue() on the failure reason, not the reason
            // object itself.
            Datamodel.set(table, "State", cellInfo.getFailureReason().getValue());

            // If cellId has changed and we are not connected via WiFi
            if (cellInfo.cellIdHasChanged() && !cellInfo.getWanMode().equals("WiFi")) {
                Datamodel.set(table, "CellIdLastChange", cellInfo.getCellIdLastChange());
                Datamodel.set("Device.DeviceInfo.X_CYDALOR-COM_Mobile.LastCellIdRead", cellInfo.getCellId());
            }
            // -----------------------------------------------------------------------------------

            Datamodel.clearNextInstances(table);

        } catch (Exception ex) {
            description = ex.toString();
            Log.e(tag, this.getClass().getSimpleName(), ex);
            resultCode = CWMPResultCode.INTERNAL_ERROR;
        }
        return new HookResponse.Builder().withResultCode(resultCode).withDescription(description).build();

    }
}
