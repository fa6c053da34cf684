package com.cydalor.torrofen.android.telephony;

import com.cydalor.torrofen.android.utils.Constants;
import com.google.gson.Gson;

/**
 * Snapshot of the registered cell of the data SIM, filled by Mobile.getData. Figures that are not
 * known are Constants.UNAVAILABLE, texts that are not known are 'n/a'; no getter returns null.
 */
public final class CellInfo {
    int arfcn = Constants.UNAVAILABLE;
    String bands = Constants.NOT_AVAILABLE;
    int bandwidth = Constants.UNAVAILABLE;
    int bitErrorRate = Constants.UNAVAILABLE;
    int bsic = Constants.UNAVAILABLE;
    int cellId = Constants.UNAVAILABLE;
    String cgi = Constants.NOT_AVAILABLE;
    int cqi = Constants.UNAVAILABLE;
    int eci = Constants.UNAVAILABLE;
    int ecno = Constants.UNAVAILABLE;
    int eNodeB = Constants.UNAVAILABLE;
    String imsi = Constants.NOT_AVAILABLE;
    int lac = Constants.UNAVAILABLE;
    String networkType = Constants.NOT_AVAILABLE;
    int pci = Constants.UNAVAILABLE;
    int psc = Constants.UNAVAILABLE;
    boolean roaming;
    int rscp = Constants.UNAVAILABLE;
    int rsrp = Constants.UNAVAILABLE;
    int rsrq = Constants.UNAVAILABLE;
    int rssi = Constants.UNAVAILABLE;
    int snr = Constants.UNAVAILABLE;
    int ssRsrp = Constants.UNAVAILABLE;
    int ssRsrq = Constants.UNAVAILABLE;
    int ssSinr = Constants.UNAVAILABLE;
    int tac = Constants.UNAVAILABLE;
    int timingAdvance = Constants.UNAVAILABLE;
    String wanMode = Constants.NOT_AVAILABLE;
    FailureReason failureReason = FailureReason.NO_FAILURE;
    boolean cellIdHasChanged;
    String cellIdLastChange = Constants.NOT_AVAILABLE;
    /**
     * Operator of the cell (MCC and MNC), used to pick the data SIM's cell.
     */
    String mcc = Constants.NOT_AVAILABLE;
    String mnc = Constants.NOT_AVAILABLE;

    CellInfo() {
    }

    public int getArfcn() {
        return arfcn;
    }

    /**
     * @return the bands of the cell separated by ',', or 'n/a'
     */
    public String getBands() {
        return bands;
    }

    /**
     * @return the bandwidth in kHz
     */
    public int getBandwidth() {
        return bandwidth;
    }

    public int getBitErrorRate() {
        return bitErrorRate;
    }

    public int getBsic() {
        return bsic;
    }

    /**
     * @return the ECI for LTE, the CID for GSM and WCDMA
     */
    public int getCellId() {
        return cellId;
    }

    /**
     * @return the global cell id as MCC-MNC-ECI (LTE only), or 'n/a'
     */
    public String getCgi() {
        return cgi;
    }

    public int getCqi() {
        return cqi;
    }

    public int getEci() {
        return eci;
    }

    public int getEcno() {
        return ecno;
    }

    public int geteNodeB() {
        return eNodeB;
    }

    public String getImsi() {
        return imsi;
    }

    public int getLac() {
        return lac;
    }

    /**
     * @return "GSM", "WCDMA", "LTE", "NR" or 'n/a'
     */
    public String getNetworkType() {
        return networkType;
    }

    public int getPci() {
        return pci;
    }

    public int getPsc() {
        return psc;
    }

    public boolean isRoaming() {
        return roaming;
    }

    public int getRscp() {
        return rscp;
    }

    public int getRsrp() {
        return rsrp;
    }

    public int getRsrq() {
        return rsrq;
    }

    /**
     * @return the RSSI of the cell, or of the Wi-Fi link when the WAN mode is "WiFi"
     */
    public int getRssi() {
        return rssi;
    }

    public int getSnr() {
        return snr;
    }

    public int getSsRsrp() {
        return ssRsrp;
    }

    public int getSsRsrq() {
        return ssRsrq;
    }

    public int getSsSinr() {
        return ssSinr;
    }

    public int getTac() {
        return tac;
    }

    public int getTimingAdvance() {
        return timingAdvance;
    }

    /**
     * @return one of the Constants.WANMODE_* values, or 'n/a'
     */
    public String getWanMode() {
        return wanMode;
    }

    public FailureReason getFailureReason() {
        return failureReason;
    }

    /**
     * @return true when a cell is known and its id differs from the last cell id read
     */
    public boolean cellIdHasChanged() {
        return cellIdHasChanged;
    }

    /**
     * @return the time of the cell change as ISO-8601 UTC text, 'n/a' when the cell did not change
     */
    public String getCellIdLastChange() {
        return cellIdLastChange;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
