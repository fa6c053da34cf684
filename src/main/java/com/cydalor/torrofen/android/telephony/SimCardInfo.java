package com.cydalor.torrofen.android.telephony;

import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydalor.torrofen.android.utils.Utils;

import java.util.Locale;

/**
 * Class stores information about sim card
 */
public final class SimCardInfo
{
    /**
     * All three fields are non-null after construction; missing values become 'n/a' or 'Unknown'.
     */
    private String operator;
    private String IMEI;
    private String state = "Unknown";

    /**
     * Maps TelephonyManager SIM state codes to the names returned by getState(). Codes not present
     * here leave the state as 'Unknown'.
     */
    private static final SparseArray<String> supportedStates = new SparseArray<>();
    static
    {
        supportedStates.put(TelephonyManager.SIM_STATE_ABSENT, "Absent");
        supportedStates.put(TelephonyManager.SIM_STATE_NETWORK_LOCKED, "NetworkLocked");
        supportedStates.put(TelephonyManager.SIM_STATE_PIN_REQUIRED, "PinRequired");
        supportedStates.put(TelephonyManager.SIM_STATE_PUK_REQUIRED, "PukRequired");
        supportedStates.put(TelephonyManager.SIM_STATE_READY, "Ready");
        supportedStates.put(TelephonyManager.SIM_STATE_UNKNOWN, "Unknown");

        // These states are registered only on API 26+, so older releases report them as 'Unknown'.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            supportedStates.put(TelephonyManager.SIM_STATE_CARD_IO_ERROR, "CardIOError");
            supportedStates.put(TelephonyManager.SIM_STATE_CARD_RESTRICTED, "CardRestricted");
            supportedStates.put(TelephonyManager.SIM_STATE_NOT_READY, "NotReady");
            supportedStates.put(TelephonyManager.SIM_STATE_PERM_DISABLED, "PermDisabled");
        }
    }

    /**
     * Creates instance of SimCardInfo with corresponding information included
     * @param imei IMEI of the device, 'n/a' is used when empty
     * @param operator operator code, 'n/a' is used when not numeric
     * @param state sim state as reported by TelephonyManager
     * @param scn not used
     */
    SimCardInfo(@Nullable String imei, @Nullable String operator, @IntRange(from = 0) int state,
                @Nullable String scn) {
        // A null or empty IMEI is stored as 'n/a'. scn is ignored.
        this.operator = validateOperator(operator);
        if (imei == null || imei.isEmpty()) {
            this.IMEI = "n/a";
        } else {
            this.IMEI = imei;
        }
        String stateName = supportedStates.get(state);
        if(stateName != null)
        {
            this.state = stateName;
        }
    }

    /**
     * Creates instance of SimCardInfo with corresponding information included
     * @param imei IMEI of the device
     * @param operator operator code
     * @param state sim state as reported by TelephonyManager
     */
    SimCardInfo(@Nullable String imei, @Nullable String operator, @IntRange(from = 0) int state)
    {
        this(imei, operator, state, "n/a");
    }

    /**
     * Creates instance of SimCardInfo with only the IMEI known
     * @param imei IMEI of the device
     */
    SimCardInfo(@Nullable String imei)
    {
        // The state is unknown, so this instance reports 'Unknown' and operator 'n/a'.
        this(imei, "n/a", TelephonyManager.SIM_STATE_UNKNOWN, "n/a");
    }

    /**
     * Sim card state
     * @return state name, 'Unknown' when the state is not recognized
     */
    @NonNull
    public String getState()
    {
        return state;
    }

    /**
     * International Mobile Equipment Identifier of telephony device
     * @return IMEI code or 'n/a' when not available
     */
    @NonNull
    public String getIMEI()
    {
        return IMEI;
    }

    /**
     * Operator code of registered phone network
     * @return concatenation of mobile country code and mobile network code or 'n/a' when not
     * available
     */
    @NonNull
    public String getOperator()
    {
        return operator;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"{IMEI:%s, operator:%s, state:%s}", IMEI, operator, state);
    }

    private String validateOperator(@Nullable String operator)
    {
        // The operator must be numeric. "00000" is rejected because it is what a zero MCC and MNC
        // format to. The && keeps equals from running when isNumber fails.
        boolean isValid = Utils.isNumber(operator) && !operator.equals("00000");
        return isValid ? operator : "n/a";
    }
}
