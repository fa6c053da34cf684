/*
 * Adds Android-side helpers to the core data model: reading the last cycle outcome, the next event
 * and the retry delay, and moving values in and out of a Values map. A key written as changed
 * carries the "dm-vchange-" prefix. fromData keeps that marking when rebuilding a map, and
 * updateDatamodel writes only marked entries to the data model, with the prefix removed. purge
 * deletes the cwmp database file under a given data directory. The static block loads the core
 * library when the class is first used, unless it is already initialized.
 */
package com.cydalor.torrofen.android.cpe;

import com.cydalor.torrofen.android.TorroFen;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.type.TR69Event;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Datamodel extends com.cydalor.torrofen.Datamodel {

    /**
     * The leading caret anchors the regular expression given to replaceFirst, so only a prefix at
     * the very start of a key is stripped.
     */
    static private final String KEY_PREFIX = "^dm-vchange-";
    static {
        if (!TorroFen.isInitialized()) TorroFen.loadCore();
    }

    public enum CycleState {
        CYCLE_STATE_UNKNOWN,
        CYCLE_STATE_RETRY,
        CYCLE_STATE_CANCELED,
        CYCLE_STATE_OK
    }

    public static class Values implements Serializable {
        Values() {
        }
        /**
         * Created on the first store; until then it is null.
         */
        private Map<String, Object> values = null;

        public void store(String key, Object value) {
            store(key, value, true);
        }
        void store(String key, Object value, boolean markedAsChange) {

            if (values == null) values = new HashMap<String, Object>();

            String keyToStore = key;
            if (markedAsChange) {
                // Public stores are always marked, e.g. key "Device.X" is kept as
                // "dm-vchange-Device.X".
                keyToStore = String.format(Locale.getDefault(),"%s%s", "dm-vchange-", key);
            }
            values.put(keyToStore, value);
        }

        public Map<String, Object> data() {
            // A read-only view backed by the live map, so later stores show through it.
            return Collections.unmodifiableMap(values);
        }
    }

    /**
     * "OK", "Canceled" and "Retry" are mapped. Any other state, a missing value or a read error
     * gives CYCLE_STATE_UNKNOWN.
     */
    public static CycleState lastCycleState() {

        CycleState result = CycleState.CYCLE_STATE_UNKNOWN;

        try {

            String state = get("Device.DeviceInfo.X_CYDALOR-COM_Cycle.State");

            if (state != null) {

                switch (state) {
                    case "OK":
                        result = CycleState.CYCLE_STATE_OK;
                        break;
                    case "Canceled":
                        result = CycleState.CYCLE_STATE_CANCELED;
                        break;
                    case "Retry":
                        result = CycleState.CYCLE_STATE_RETRY;
                        break;
                }
            }
        } catch (Exception ignored) {}

        return result;
    }

    public static TR69Event getNextEvent() throws com.cydalor.torrofen.AxException {
        int nextEvent = Datamodel.<Integer>get("Device.DeviceInfo.X_CYDALOR-COM_Cycle.NextEvent");
        // The stored number is used as an ordinal: 0 gives the first TR69Event constant, and a
        // number outside the enum's range throws ArrayIndexOutOfBoundsException.
        return TR69Event.values()[nextEvent];
    }

    public static int getNextCycleDelay() throws com.cydalor.torrofen.AxException {
        int nextCycleDelay = Datamodel.<Integer>get("Device.DeviceInfo.X_CYDALOR-COM_Cycle.RetryDelay");

        // In the Cydalor flavor the delay is capped, e.g. RetryDelay 600 with MaxRetryDelay 300
        // gives 300.
        if (SDK.isCydalorFlavor()) {
            int maxRetryDelay = Datamodel.<Integer>get("Device.DeviceInfo.X_CYDALOR-COM_Cycle.MaxRetryDelay");
            if (nextCycleDelay > maxRetryDelay) {
                nextCycleDelay = maxRetryDelay;
            }
        }

        return nextCycleDelay;
    }

    public static Values values() {
        return new Values();
    }

    // Changed values are marked by the "dm-vchange-" prefix on their key
    public static Values fromData(Map<String, Object> data) {

        if (data == null) return null;

        Values values = new Values();

        // Each entry is stored again with the same marking, so "dm-vchange-A" is stripped to "A"
        // and then stored as "dm-vchange-A", while an unmarked "B" stays "B"; the result has the
        // same keys as the input.
        for (Map.Entry<String, Object> entry : data.entrySet()) {

            String entryKey = entry.getKey();
            boolean valueHasChanged = false;

            if (entryKey.startsWith("dm-vchange-")) {
                entryKey = entryKey.replaceFirst(KEY_PREFIX, "");
                valueHasChanged = true;
            }

            values.store(entryKey, entry.getValue(), valueHasChanged);
        }

        return values;
    }


    public static void updateDatamodel(Values valuesWithChanges) throws com.cydalor.torrofen.AxException {

        if (valuesWithChanges == null) return;

        // Only marked keys reach set: for "dm-vchange-Device.X" the parameter "Device.X" is set,
        // and unmarked entries are skipped. An exception from set ends the loop, and entries
        // already set stay written.
        for (Map.Entry<String, Object> entry : valuesWithChanges.data().entrySet()) {

            String key = entry.getKey();

            if (key.startsWith("dm-vchange-")) {
                key = key.replaceFirst(KEY_PREFIX, "");

                set(key, entry.getValue());
            }
        }
    }

    public static void purge(String dataPath) {
        // For "/data" the file is "/data/cwmp/db.xml"; a missing file returns silently and a
        // failed delete is only logged.
        String filePath = String.format(Locale.getDefault(),"%s/cwmp/db.xml", dataPath);
        File file = new File(filePath);

        if (!file.exists()) return;

        if (!file.delete()) {
            Log.d("com.cydalor.torrofen", String.format(Locale.getDefault(), "Could not remove file '%s'", filePath));
            return;
        }

        Log.d("com.cydalor.torrofen", String.format(Locale.getDefault(), "Successfully removed old '%s' file", filePath));
    }
}
