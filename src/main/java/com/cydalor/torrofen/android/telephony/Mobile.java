/*
 * Builds CellInfo snapshots and LocationData from Android telephony, connectivity and location
 * services. getData binds a TelephonyManager to the default data subscription and turns each
 * registered cell into a CellInfo through read. Where there are several, it picks the one whose
 * MCC and MNC match the data SIM's operator. It then adds the IMSI, roaming, Wi-Fi state and the
 * cell-change flag. read branches on the cell type and checks the API level before each getter,
 * using bounded, join and setOperator so that unknown values keep the CellInfo defaults.
 */
package com.cydalor.torrofen.android.telephony;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cydalor.torrofen.android.jni.JNI;
import com.cydalor.torrofen.android.utils.Constants;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.android.utils.Wifi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;

/**
 * Reads the registered cell of the data SIM and the last known location of the device.
 */
public final class Mobile
{
    /**
     * Only static methods; no instance is made.
     */
    private Mobile()
    {
    }

    /**
     * Reads the registered cell of the data SIM.
     * @param context application context
     * @param lastCellIdRead the cell id of the previous read, null when there was none
     * @return the cell data, never null
     */
    public static CellInfo getData(Context context, Integer lastCellIdRead)
    {
        // The plain manager serves the default subscription; it is replaced below when a default
        // data subscription exists.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming and IMSI are those of the data SIM when a default data subscription is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && SubscriptionManager.getDefaultDataSubscriptionId() != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        {
            // createForSubscriptionId needs API 24, hence the N check; getAllCellInfo,
            // getSubscriberId and isNetworkRoaming below all go through this manager.
            telephonyManager = telephonyManager.createForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId());
        }

        // Every field starts unknown with NO_FAILURE; without permission the object stays blank
        // apart from roaming and Wi-Fi, and with no registered cell it also gets the IMSI.
        CellInfo cellInfo = new CellInfo();
        // Missing either permission skips both the cell read and the IMSI read, but roaming and
        // Wi-Fi are still filled below.
        if (!SDK.hasPermission(READ_PHONE_STATE) || !SDK.hasPermission(ACCESS_FINE_LOCATION))
        {
            cellInfo.failureReason = FailureReason.NO_PERMISSION;
        }
        else
        {
            List<CellInfo> registered = new ArrayList<>();
            // A null answer is handled like an empty list.
            List<android.telephony.CellInfo> cells = telephonyManager.getAllCellInfo();
            if (cells != null)
            {
                for (android.telephony.CellInfo cell : cells)
                {
                    // Cells the device is not registered on are dropped, so only serving cells
                    // reach the choice below.
                    if (cell.isRegistered())
                        registered.add(read(cell));
                }
            }

            // Once uptime is past the threshold, an empty list gives a blank CellInfo whose
            // failureReason stays NO_FAILURE.
            if (registered.isEmpty())
            {
                // The modem reports no cell for a while after boot.
                if (SystemClock.elapsedRealtime() < Constants.UPTIME_THRESHOLD)
                    cellInfo.failureReason = FailureReason.CELL_INFO_NOT_READY;
            }
            else
            {
                // The first registered cell is the default choice and stays the answer when it is
                // the only one or when no cell matches the data operator.
                cellInfo = registered.get(0);
                // Several registered cells (one per SIM): take the one of the data SIM's operator.
                if (registered.size() > 1)
                {
                    // Compared below with mcc + mnc of each cell, e.g. "208" and "01" give
                    // "20801"; cells read below API 28 keep 'n/a' for both and so match no real
                    // operator code.
                    String operator = SimCard.getDefaultDataOperator(context);
                    // With no known data operator, the first cell is kept but flagged
                    // DUAL_SIM_INDECISION, marking the choice as arbitrary.
                    if (Constants.NOT_AVAILABLE.equals(operator))
                    {
                        cellInfo.failureReason = FailureReason.DUAL_SIM_INDECISION;
                    }
                    else
                    {
                        for (CellInfo candidate : registered)
                        {
                            // The first match wins; if none matches, the first registered cell
                            // stays selected and its failureReason stays NO_FAILURE.
                            if (operator.equals(candidate.mcc + candidate.mnc))
                            {
                                cellInfo = candidate;
                                break;
                            }
                        }
                    }
                }
            }

            try
            {
                // A null or empty answer leaves imsi at 'n/a'.
                String imsi = telephonyManager.getSubscriberId();
                if (imsi != null && !imsi.isEmpty())
                    cellInfo.imsi = imsi;
            }
            catch (SecurityException e)
            {
                // From API 29 the IMSI needs privileges beyond READ_PHONE_STATE: it stays 'n/a'.
            }
        }
        // Read on every path, including missing permissions, and set on whichever CellInfo was
        // chosen.
        cellInfo.roaming = telephonyManager.isNetworkRoaming();

        // Wi-Fi overrides the WAN mode and RSSI that read set, so a device on Wi-Fi reports the
        // Wi-Fi link's RSSI even when a cell was found.
        if (isWifiActive(context))
        {
            cellInfo.wanMode = Constants.WANMODE_WIFI;
            cellInfo.rssi = Wifi.getRssi(context);
        }

        // Only a known cell id can count as a change: a first read (null) or any other id sets the
        // flag, e.g. last 74565 and now 74566. The Integer is unboxed, so the comparison is by
        // value. NR cells never set cellId and so never flag a change.
        if (cellInfo.cellId != Constants.UNAVAILABLE
                && (lastCellIdRead == null || lastCellIdRead != cellInfo.cellId))
        {
            cellInfo.cellIdHasChanged = true;
            // The literal 'Z' is only correct because the zone is set to UTC on the next line;
            // without it local time would be printed marked as UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            cellInfo.cellIdLastChange = format.format(new Date());
        }
        return cellInfo;
    }

    /**
     * Last known location, from GPS first and then from the network provider.
     * @return the location, null when none is known
     * @throws RuntimeException without the ACCESS_FINE_LOCATION permission
     */
    public static LocationData getLocation()
    {
        // Checked first, so a caller without the permission gets a RuntimeException with
        // Constants.Error_NO_ANDROID_PERMISSION, not a null.
        if (!SDK.hasPermission(ACCESS_FINE_LOCATION))
        {
            throw new RuntimeException(Constants.Error_NO_ANDROID_PERMISSION);
        }
        // Unlike getData, the context is taken from the native side through JNI.get_context
        // instead of being passed in.
        Context context = (Context) JNI.get_context();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both providers return cached fixes, so no new fix is requested and the position may be
        // old; the network provider is asked only when GPS has none.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // When neither provider has a fix, the result is null rather than an exception.
        if (location == null)
            return null;
        return new LocationData(location.getLatitude(), location.getLongitude(), location.getProvider());
    }

    private static boolean isWifiActive(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // From API 23 the active network's transports decide; a null capabilities object
            // counts as not Wi-Fi.
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
        // Before API 23 the NetworkInfo type is checked; no active network gives false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Copies the identity and signal figures of one cell. A cell type not handled here gives a
     * CellInfo with nothing known.
     */
    private static CellInfo read(android.telephony.CellInfo cell)
    {
        // An unhandled cell type, or a getter skipped for the API level, leaves its field at
        // UNAVAILABLE or 'n/a'.
        CellInfo info = new CellInfo();
        if (cell instanceof CellInfoLte)
        {
            CellIdentityLte identity = ((CellInfoLte) cell).getCellIdentity();
            CellSignalStrengthLte signal = ((CellInfoLte) cell).getCellSignalStrength();
            info.networkType = "LTE";
            info.wanMode = Constants.WANMODE_4G;
            // A negative or over-limit ECI becomes UNAVAILABLE, so the eNodeB, cellId and CGI
            // derived from it below all stay unknown together.
            info.eci = bounded(identity.getCi(), Constants.LTE_ECI_UPPER_LIMIT);
            // The ECI holds the eNodeB id above an 8-bit local cell id: ECI 74565 (0x12345) >> 8
            // gives eNodeB 291 (0x123).
            if (info.eci != Constants.UNAVAILABLE)
                info.eNodeB = info.eci >> 8;
            // For LTE the generic cellId is the ECI, which the cell-change check in getData
            // compares.
            info.cellId = info.eci;
            // PCI, TAC and timing advance are copied unchecked, unlike the ids that go through
            // bounded.
            info.pci = identity.getPci();
            info.tac = identity.getTac();
            info.timingAdvance = signal.getTimingAdvance();
            // Each block checks for the API level that added its getters; on older devices those
            // fields keep their defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                info.arfcn = identity.getEarfcn();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                info.rsrp = signal.getRsrp();
                info.rsrq = signal.getRsrq();
                info.snr = signal.getRssnr();
                info.cqi = signal.getCqi();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                info.bandwidth = identity.getBandwidth();
                // MCC and MNC strings exist only from API 28; below it the operator stays 'n/a'
                // and the dual-SIM match in getData cannot succeed.
                setOperator(info, identity.getMccString(), identity.getMncString());
                // The CGI needs a valid ECI and a known operator, e.g. "208", "01" and 74565 give
                // "208-01-74565".
                if (info.eci != Constants.UNAVAILABLE && !Constants.NOT_AVAILABLE.equals(info.mcc))
                    info.cgi = info.mcc + "-" + info.mnc + "-" + info.eci;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                info.rssi = signal.getRssi();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                info.bands = join(identity.getBands());
        }
        else if (cell instanceof CellInfoGsm)
        {
            CellIdentityGsm identity = ((CellInfoGsm) cell).getCellIdentity();
            CellSignalStrengthGsm signal = ((CellInfoGsm) cell).getCellSignalStrength();
            info.networkType = "GSM";
            info.wanMode = Constants.WANMODE_2G;
            // GSM has no ECI, so the range-checked CID becomes cellId directly; the LAC is checked
            // the same way.
            info.cellId = bounded(identity.getCid(), Constants.GSM_CID_UPPER_LIMIT);
            info.lac = bounded(identity.getLac(), Constants.LAC_UPPER_LIMIT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                info.arfcn = identity.getArfcn();
                info.bsic = identity.getBsic();
                info.timingAdvance = signal.getTimingAdvance();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                setOperator(info, identity.getMccString(), identity.getMncString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // 99 means not known (3GPP TS 27.007)
                int bitErrorRate = signal.getBitErrorRate();
                // RXQUAL values 0 to 7 are kept; any other, such as 99, becomes UNAVAILABLE.
                info.bitErrorRate = bitErrorRate >= 0 && bitErrorRate <= 7 ? bitErrorRate : Constants.UNAVAILABLE;
            }
            // Below API 30 the GSM dBm figure is the RSSI.
            info.rssi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? signal.getRssi() : signal.getDbm();
        }
        else if (cell instanceof CellInfoWcdma)
        {
            CellIdentityWcdma identity = ((CellInfoWcdma) cell).getCellIdentity();
            CellSignalStrengthWcdma signal = ((CellInfoWcdma) cell).getCellSignalStrength();
            info.networkType = "WCDMA";
            info.wanMode = Constants.WANMODE_3G;
            // An out-of-range CID leaves cellId unknown, so no cell change can be flagged for this
            // cell.
            info.cellId = bounded(identity.getCid(), Constants.WCDMA_CID_UPPER_LIMIT);
            info.lac = bounded(identity.getLac(), Constants.LAC_UPPER_LIMIT);
            info.psc = identity.getPsc();
            // The WCDMA dBm figure is taken as the RSCP, which the RSSI step below needs.
            info.rscp = signal.getDbm();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                info.arfcn = identity.getUarfcn();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                setOperator(info, identity.getMccString(), identity.getMncString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // Example: an RSCP of -95 dBm and an Ec/No of -10 dB give an RSSI of -85 dBm; if
                // either is unknown, rssi stays UNAVAILABLE.
                info.ecno = signal.getEcNo();
                // There is no public RSSI getter for WCDMA: Ec/No = RSCP - RSSI (dB).
                if (info.rscp != Constants.UNAVAILABLE && info.ecno != Constants.UNAVAILABLE)
                    info.rssi = info.rscp - info.ecno;
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr)
        {
            // NR classes exist from API 29, hence the Q check in the condition; the getters return
            // the generic identity and signal types, so the casts are needed.
            CellIdentityNr identity = (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
            CellSignalStrengthNr signal = (CellSignalStrengthNr) ((CellInfoNr) cell).getCellSignalStrength();
            // The 36-bit NR cell id does not fit the int cell id, which stays UNAVAILABLE.
            info.networkType = "NR";
            info.wanMode = Constants.WANMODE_5G;
            info.pci = identity.getPci();
            info.tac = identity.getTac();
            // NR keeps its channel number in the shared arfcn field, as the EARFCN and UARFCN do
            // in the other branches.
            info.arfcn = identity.getNrarfcn();
            // NR signal goes to the ss fields; rsrp, rsrq and rssi stay unknown for NR cells.
            info.ssRsrp = signal.getSsRsrp();
            info.ssRsrq = signal.getSsRsrq();
            info.ssSinr = signal.getSsSinr();
            // No API-level check is needed here, because the branch condition already required API
            // 29.
            setOperator(info, identity.getMccString(), identity.getMncString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                info.bands = join(identity.getBands());
        }
        return info;
    }

    /**
     * Sets MCC and MNC together or not at all, so a cell never holds one half of an operator.
     */
    private static void setOperator(CellInfo info, String mcc, String mnc)
    {
        if (mcc != null && mnc != null)
        {
            info.mcc = mcc;
            info.mnc = mnc;
        }
    }

    /**
     * Maps any value outside 0..upperLimit to UNAVAILABLE, e.g. -1 or a value one above the limit;
     * both ends are inclusive.
     */
    private static int bounded(int value, int upperLimit)
    {
        return value >= 0 && value <= upperLimit ? value : Constants.UNAVAILABLE;
    }

    /**
     * Comma-joins band numbers, e.g. {3, 7, 20} gives "3,7,20"; an empty array gives 'n/a'.
     */
    private static String join(int[] values)
    {
        StringBuilder text = new StringBuilder();
        for (int value : values)
        {
            // The comma goes before every value except the first, so there is no trailing
            // separator.
            if (text.length() > 0)
                text.append(',');
            text.append(value);
        }
        return text.length() > 0 ? text.toString() : Constants.NOT_AVAILABLE;
    }
}
