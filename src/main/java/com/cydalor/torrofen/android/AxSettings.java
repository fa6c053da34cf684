package com.cydalor.torrofen.android;

import android.content.Context;

import com.cydalor.torrofen.AxException;
import com.cydalor.torrofen.android.utils.Constants;
import com.cydalor.torrofen.datamodel.ObjectTemplate;
import com.cydalor.torrofen.transport.Axtract;
import com.cydalor.torrofen.transport.TransportDriverModel;
import com.cydalor.torrofen.type.LogLevel;
import com.cydalor.torrofen.utils.File;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Android settings: built with a Context and kept as settings.json in the app's files folder, so
 * that the agent can be started again from them after its process was restarted. The events are
 * callbacks and are not kept.
 */
public class AxSettings extends com.cydalor.torrofen.AxSettings {

    private static final String QR_SCAN_PREFERENCES = "com.cydalor.torrofen.qr";
    private static final String LAST_QR_SCAN = "last_qr_scan";

    /**
     * Builder of the Android settings; it chains every setter of the base builder.
     */
    public static class Builder extends com.cydalor.torrofen.AxSettings.Builder<Builder> {
        @Override
        public Builder self() {
            return this;
        }

        /**
         * Build the settings and keep them in the files folder of the given context
         * @param context any context of the app
         * @return the settings
         * @throws IOException if settings.json cannot be written
         */
        public AxSettings build(Context context) throws IOException {
            AxSettings settings = new AxSettings(this);
            settings.save(context);
            return settings;
        }
    }

    /**
     * The form kept in settings.json
     */
    private static class Stored {
        int periodic;
        boolean boot;
        String logTag;
        LogLevel logLevel;
        String clientName;
        String clientVersion;
        Map<String, Object> spv;
        TransportDriverModel transport;
        JsonElement transportData;
        ObjectTemplate objectTemplate;
    }

    private AxSettings(Builder builder) {
        super(builder);
    }

    /**
     * @return a builder of Android settings
     */
    public static Builder Builder() {
        return new Builder();
    }

    private static String getFilename(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/" + Constants.SETTINGS_FILENAME;
    }

    private void save(Context context) throws IOException {
        Stored stored = new Stored();
        stored.periodic = getPeriodic();
        stored.boot = getBoot();
        stored.logTag = getLogTag();
        stored.logLevel = getLogLevel();
        stored.clientName = getClientName();
        stored.clientVersion = getClientVersion();
        stored.spv = new HashMap<>(getSpvs());
        stored.transport = getTransportDriverModel();
        stored.transportData = new Gson().toJsonTree(serializeTransportDriver());
        stored.objectTemplate = getObjectTemplate();
        File.serialize(getFilename(context), stored);
    }

    /**
     * Read the settings kept by the last build
     * @param context any context of the app
     * @return the settings
     * @throws AxException if no settings were kept
     */
    public static AxSettings restore(Context context) throws AxException {
        Stored stored = (Stored) File.deserialize(getFilename(context), Stored.class);
        if (stored == null || stored.transport == null) {
            throw new AxException("no settings were kept in " + getFilename(context));
        }
        // A TR069 driver is kept as its JSON text, an Axtract one as its builder
        Object data = stored.transport == TransportDriverModel.TR069
                ? stored.transportData.getAsString()
                : new Gson().fromJson(stored.transportData, Axtract.Builder.class);
        Builder builder = Builder()
                .withPeriodic(stored.periodic)
                .withBoot(stored.boot)
                .withLogTag(stored.logTag)
                .withLogLevel(stored.logLevel)
                .withClientName(stored.clientName)
                .withClientVersion(stored.clientVersion)
                .withTransportDriver(deserializeTransportDriver(stored.transport, data))
                .withDatamodelObjectTemplate(stored.objectTemplate);
        for (Map.Entry<String, Object> entry : stored.spv.entrySet()) {
            builder.spv(entry.getKey(), entry.getValue());
        }
        return new AxSettings(builder);
    }

    /**
     * Keep a new periodic inform interval in settings.json
     * @param context any context of the app
     * @param interval the interval in seconds, 0 disables it
     */
    public static void updatePeriodicInterval(Context context, int interval) {
        try {
            AxSettings settings = restore(context);
            settings.updatePeriodicInterval(interval);
            settings.save(context);
        } catch (Exception e) {
            com.cydalor.torrofen.android.utils.Log.e(Constants.DEFAULT_LOG_TAG, "updatePeriodicInterval", e);
        }
    }

    /**
     * @return the text of the last code scanned by ScanQRActivity, or null
     */
    public static String getLastQRScan(Context context) {
        return context.getSharedPreferences(QR_SCAN_PREFERENCES, Context.MODE_PRIVATE).getString(LAST_QR_SCAN, null);
    }

    /**
     * Keep the text of a scanned code
     */
    public static void setLastQRScan(Context context, String text) {
        context.getSharedPreferences(QR_SCAN_PREFERENCES, Context.MODE_PRIVATE).edit().putString(LAST_QR_SCAN, text).apply();
    }
}
