/*
 * Gives the device a persistent identifier, with the kind of source that produced it and a worker
 * tag, stored as properties in cpe.dat in the app's files directory. The public constructor loads
 * the saved values and creates a new ID only when none was loaded or the saved source differs from
 * the requested one. It then writes all three values back, so each construction rewrites the file.
 * loadCPE only reads the file, leaving fields null when it is absent or unreadable. createID falls
 * back from IMEI through ANDROID_ID and SERIAL to a random UUID by calling itself.
 */
package com.cydalor.torrofen.android.cpe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.cydalor.torrofen.android.settings.CPEID;
import com.cydalor.torrofen.android.telephony.SimCard;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;
import java.util.UUID;

public class CPE {
    private String id;
    private CPEID source;
    private String workerTag;

    public CPE(@NonNull Context context, @NonNull CPEID cpeid) {
        // The package name is used as the tag; only an empty one gives a random UUID, which is new
        // on each construction.
        String currentWorkerTag = createWorkerTag(context);

        deserialize(context);

        if (!currentWorkerTag.equals(workerTag)) {
            workerTag = currentWorkerTag;
        }

        if (id == null || this.source != cpeid) {
            createID(context, cpeid);
        }

        // The tag computed in this run is written, not the one read from disk.
        serialize(context, currentWorkerTag);
    }

    private String createWorkerTag(@NonNull Context context) {
        String workerTag = context.getPackageName();

        if (workerTag.isEmpty()) {
            workerTag = createUUID();
        }

        return workerTag;
    }

    private CPE(@NonNull Context context) {
        deserialize(context);
    }

    public static CPE loadCPE(@NonNull Context context) {
        return new CPE(context);
    }

    public String getID() {
        return this.id;
    }

    public String getSource() {
        return this.source.name();
    }

    public String getWorkerTag() {
        return this.workerTag;
    }

    private String createUUID() {
        return UUID.randomUUID().toString();
    }

    @SuppressLint("HardwareIds")
    private void createID(@NonNull Context context, @NonNull CPEID cpeid) {
        // Each fallback recurses and overwrites both id and source with the kind that finally
        // produced the value.
        source = cpeid;
        switch (cpeid) {
            default:
                // IMEI first, falling back to ANDROID_ID and then SERIAL
                id = SimCard.getSimCardInfo(context).getIMEI();
                // Any kind without its own case, such as IMEI, ends here and is recorded as IMEI.
                source = CPEID.IMEI;
                // Only the exact "n/a" result triggers the fallback; the ANDROID_ID result is then
                // checked for null, "unknown" and empty before SERIAL is tried.
                if (id.equals("n/a")) {
                    createID(context, CPEID.ANDROID_ID);
                    if (id == null || id.equals("unknown") || id.isEmpty()) {
                        createID(context, CPEID.SERIAL);
                    }
                }
                break;
            case ANDROID_ID:
                try {
                    id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception ex) {
                    createID(context, CPEID.SERIAL);
                }
                break;
            case SERIAL:
                // Above Android O the serial needs READ_PHONE_STATE and may still throw
                // SecurityException, and both cases fall back to a UUID; O and earlier read
                // Build.SERIAL directly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                    if (SDK.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                        try {
                            id = Build.getSerial();
                        } catch (SecurityException ex) {
                            createID(context, CPEID.UUID);
                        }
                    } else {
                        createID(context, CPEID.UUID);
                    }
                } else {
                    id = Build.SERIAL;
                }
                break;
            case UUID:
                id = createUUID();
                break;
        }
    }

    /**
     * Any exception, including the NullPointerException that Properties throws for a null value,
     * is logged and not rethrown.
     */
    private void serialize(@NonNull Context context, String workerTag) {
        File cpeFile = new File(context.getFilesDir().getAbsolutePath() + "/cpe.dat");

        try {
            Properties cpeProperties = new Properties();
            cpeProperties.setProperty("__android_cpeid__", this.id);
            cpeProperties.setProperty("__android_cpeid_type__", this.source.name());
            cpeProperties.setProperty("__android_cpeid_worker_tag__", workerTag);
            try (FileWriter cpeFileWriter = new FileWriter(cpeFile)) {
                cpeProperties.store(cpeFileWriter, "host settings");
            }
        } catch (Exception ex) {
            Log.e("com.cydalor.torrofen", "serialize:", ex);
        }
    }

    private void deserialize(@NonNull Context context) {
        File cpeFile = new File(context.getFilesDir().getAbsolutePath() + "/cpe.dat");
        try (FileInputStream fileInputStream = new FileInputStream(cpeFile)) {
            Properties cpeProperties = new Properties();

            cpeProperties.load(fileInputStream);

            // a missing type is stored as INVALID
            String sourceName = cpeProperties.getProperty("__android_cpeid_type__");
            // valueOf throws for an unknown name; that, like a missing file, is swallowed and
            // leaves the fields unset.
            source = sourceName != null ? CPEID.valueOf(sourceName) : CPEID.INVALID;
            id = cpeProperties.getProperty("__android_cpeid__");
            workerTag = cpeProperties.getProperty("__android_cpeid_worker_tag__");
        } catch (Exception ignored) {
        }
    }
}
