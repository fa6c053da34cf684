package com.cydalor.torrofen.android.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.Manifest.permission.READ_PHONE_STATE;

/**
 * Class provides util methods for handling SIM cards
 */
public final class SimCard
{
    private SimCard()
    {
    }

    /**
     * Gets all the supported SimCardInfo present in the device
     * @param context application context
     * @return a list of SimCardInfo
     */
    public static List<SimCardInfo> getAllSimCardInfo(@NonNull Context context) throws RuntimeException
    {
        // get target TelephonyManager, throw exception when TelephonyManager is not present
        TelephonyManager service = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Results depend on API level. On 22+ there is one entry per active subscription, on
        // exactly 21 one entry for the default SIM, and below 21 the list is returned empty. The
        // 21 and 22+ branches never both run.
        List<SimCardInfo> simCardInfoList = new ArrayList<>();
        if(service == null)
        {
            throw new RuntimeException("no TelephonyManager available");
        }

        // READ_PHONE_STATE is checked before any subscription query, so a missing grant throws
        // instead of returning a partial list.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            // check permissions when needed
            if(!SDK.hasPermission(READ_PHONE_STATE))
            {
                throw new RuntimeException("no permission was given to call this method");
            }
            SubscriptionManager subscriptionManager = (SubscriptionManager)
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if(subscriptionManager == null)
            {
                throw new RuntimeException("no SubscriptionManager available");
            }
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            // no subscription info available, fall back to the IMEIs of the first two slots
            if(subscriptionInfoList == null)
            {
                // Slot 0 is always added, even when no IMEI is found, in which case it becomes
                // 'n/a'. Slot 1 is added only when it yields a non-empty IMEI.
                SimCardInfo info = new SimCardInfo(loadImei(service,0));
                simCardInfoList.add(info);
                String secondImei = loadImei(service, 1);
                if(secondImei != null && !secondImei.isEmpty())
                {
                    info = new SimCardInfo(secondImei);
                    simCardInfoList.add(info);
                }
                return simCardInfoList;
            }

            for(SubscriptionInfo subscriptionInfo: subscriptionInfoList)
            {
                int state;
                String operator;
                // android 24 and higher
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    // A per-subscription TelephonyManager reports state and operator for this SIM
                    // rather than the default one. The operator is read only in READY state; any
                    // other state gets 'n/a'.
                    TelephonyManager telephonyManager = service
                            .createForSubscriptionId(subscriptionInfo.getSubscriptionId());
                    state = telephonyManager.getSimState();
                    operator = state == TelephonyManager.SIM_STATE_READY ? telephonyManager.getSimOperator() : "n/a";
                } else
                {
                    // Built from MCC and MNC, zero-padded to 3 and 2 digits: MCC 262 and MNC 1
                    // give "26201". A zero pair gives "00000", which SimCardInfo turns into 'n/a'.
                    operator = String.format(Locale.getDefault(),"%03d%02d", subscriptionInfo.getMcc(), subscriptionInfo.getMnc());
                    try{
                        state = service.getSimState(subscriptionInfo.getSimSlotIndex());
                    }catch (Exception exception)
                    {
                        Log.e("com.cydalor.torrofen", "SimCard state not available");
                        // The entry reports 'Unknown'.
                        state = TelephonyManager.SIM_STATE_UNKNOWN;
                    }
                }

                int slot = subscriptionInfo.getSimSlotIndex();
                // The IMEI is read by the subscription's slot index, not by its position in the
                // list.
                SimCardInfo simCardInfo = new SimCardInfo(loadImei(service, slot), operator, state, "unused");

                simCardInfoList.add(simCardInfo);
            }
        }
        // api 21
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            SimCardInfo simCardInfo = new SimCardInfo(loadImei(service, 0), service.getSimOperator(), service
                    .getSimState(), "unused");
            simCardInfoList.add(simCardInfo);
        }
        return simCardInfoList;
    }

    /**
     * Gets SimCardInfo of the default sim card.
     * @param context application context
     * @return SimCardInfo
     */
    public static SimCardInfo getSimCardInfo(@NonNull Context context) throws RuntimeException {
        // get target TelephonyManager, throw exception when TelephonyManager is not present
        TelephonyManager service = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike getAllSimCardInfo, this path does not check READ_PHONE_STATE and has no API
        // branches. The IMEI is taken from slot 0 or slot 1.
        if(service == null)
        {
            throw new RuntimeException("no TelephonyManager available");
        }
        int simState = service.getSimState();
        String operator =  simState == TelephonyManager.SIM_STATE_READY ? service.getSimOperator() : "n/a";
        return new SimCardInfo(loadImei(service), operator, simState);
    }

    /**
     * Prefers slot 0 whenever it has an IMEI. Slot 1 is used only if slot 0 has none, and 'n/a'
     * when neither has one.
     */
    private static String loadImei(TelephonyManager service)
    {
        String imeiSlot0 = loadImei(service, 0);
        String imeiSlot1 = loadImei(service, 1);
        String imei;
        if(imeiSlot0 == null && imeiSlot1 == null)
        {
            imei = "n/a";
        } else if (imeiSlot1 == null){
            imei = imeiSlot0;
        } else if(imeiSlot0 == null){
            imei = imeiSlot1;
        } else {
            imei = imeiSlot0;
        }
        return imei;
    }

    private static String loadImei(TelephonyManager telephonyManager, int slotIndex)
    {
        String imei;
        // getDeviceId is tried first; a null or empty result falls back to getImei. The result is
        // null when both fail.
        if((imei = getFromTelephonyManagerBySlot(telephonyManager, "getDeviceId", slotIndex)) == null ||
                imei.isEmpty())
        {
            imei = getFromTelephonyManagerBySlot(telephonyManager, "getImei", slotIndex);
        }
        return imei;
    }

    @Nullable
    private static String getFromTelephonyManagerBySlot(TelephonyManager telephonyManager,
                                                        @NonNull String methodName,
                                                        @IntRange(from=0, to=1) int slotIndex)
    {
        String result = null;
        try
        {

            // The method is looked up by name on the runtime class. Every failure, including a
            // missing method or a denied permission, is swallowed and yields null. A null or empty
            // return also becomes null, so callers see either a value or null.
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method method = telephonyClass.getMethod(methodName, int.class);
            Object object = method.invoke(telephonyManager, slotIndex);
            result = object != null ? object.toString() : "";

            if(result.isEmpty())
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            /*
            NoSuchMethodException
            ClassNotFoundException
            InvocationTargetException
            SecurityException
            IllegalArgumentException
            IllegalAccessException
            NullPointerException
             */
        }
        return result;
    }

    /**
     * Gets the number of sim card slots that phone currently has
     * @param context application context
     * @return number of sim slots
     */
    public static int getNumberOfSlots(@NonNull Context context)
    {
        // API 23+ reports the hardware slot count. Older releases, or a missing TelephonyManager,
        // fall back to the number of active subscriptions, which can be 0 with no SIM inserted.
        // The last fallback is 1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm != null)
            {
                return tm.getPhoneCount();
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            // check permissions when needed
            if(!SDK.hasPermission(READ_PHONE_STATE))
            {
                throw new RuntimeException("no permission was given to call this method");
            }
            SubscriptionManager subscriptionManager = (SubscriptionManager)
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if(subscriptionManager != null)
            {
                return subscriptionManager.getActiveSubscriptionInfoCount();
            }
        }
        return 1;
    }

    @VisibleForTesting
    static String getDefaultDataOperator(Context context)
    {
        // Returns 'n/a' below API 24, when there is no default data subscription, or without a
        // TelephonyManager. Otherwise returns the operator of the default data SIM.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return "n/a";
        }
        int defaultDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
        if(defaultDataSubscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        {
            return "n/a";
        }
        TelephonyManager service = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(service == null)
        {
            return "n/a";
        }
        TelephonyManager telephonyManager = service
                .createForSubscriptionId(defaultDataSubscriptionId);

        return telephonyManager.getSimOperator();
    }
}
