package com.cydalor.torrofen.android;

import android.app.Service;
import android.content.Context;
import android.os.Build;

import com.cydalor.torrofen.AxException;
import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.android.cpe.CPE;
import com.cydalor.torrofen.android.hooks.Hooks;
import com.cydalor.torrofen.android.jni.JNI;
import com.cydalor.torrofen.android.settings.CPEID;
import com.cydalor.torrofen.android.settings.Notification;
import com.cydalor.torrofen.android.taskmanager.TaskType;
import com.cydalor.torrofen.android.utils.BlockList;
import com.cydalor.torrofen.android.utils.Constants;
import com.cydalor.torrofen.android.utils.Log;
import com.cydalor.torrofen.android.utils.SDK;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.type.TR69Event;

import java.io.File;

/**
 * Starts and stops the agent on Android: the core runs its sessions on a background thread until
 * close() is called.
 */
public class TorroFen {

    private static boolean coreLoaded = false;
    private static boolean hooksRegistered = false;
    private static volatile boolean initialized = false;
    private static volatile boolean running = false;
    private static Thread sessionThread;
    private static Notification notification;
    private static TaskType taskType = TaskType.DEFERRABLE;

    /**
     * Start the agent
     * @param context any context of the app
     * @param settings the settings, see {@link AxSettings.Builder}
     * @throws AxException if this device model is block listed or the core refuses to start
     * @throws RuntimeException if the key is refused
     */
    public static synchronized void start(Context context, AxSettings settings) throws Exception {
        if (initialized) {
            Log.d(Constants.DEFAULT_LOG_TAG, "TorroFen is already running");
            return;
        }
        if (BlockList.isDeviceForbidden(Build.MODEL)) {
            throw new AxException("TorroFen is not allowed to run on the device model " + Build.MODEL);
        }
        loadCore();
        Context appContext = context.getApplicationContext();
        JNI.set_context(appContext);
        SDK.loadPermissions(appContext);
        notification = new Notification(appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString(),
                appContext.getApplicationInfo().icon);

        // The ID is made again only when the stored one is missing, so its fallback source is kept
        CPE stored = CPE.loadCPE(appContext);
        CPE cpe = new CPE(appContext, stored.getID() != null ? CPEID.valueOf(stored.getSource()) : CPEID.IMEI);
        com.cydalor.torrofen.TorroFen.setEnv(Constants.ENV_ANDROID_CPEID, cpe.getID());
        com.cydalor.torrofen.TorroFen.setEnv(Constants.ENV_CPEID_TYPE, cpe.getSource());
        com.cydalor.torrofen.TorroFen.setEnv(Constants.ENV_CPEID_WORKER_TAG, cpe.getWorkerTag());
        com.cydalor.torrofen.TorroFen.setEnv(Constants.ENV_API_FLAVOR, SDK.getFlavor());
        com.cydalor.torrofen.TorroFen.setEnv(Constants.ENV_CORE_PATH, folder(appContext, "core"));
        com.cydalor.torrofen.TorroFen.setEnv(Constants.ENV_TRANSFER_FILE_PATH, folder(appContext, "transfer"));

        // Datamodel keeps what is registered for every start, so hooks are registered once
        if (!hooksRegistered) {
            Hooks hooks = new Hooks(appContext, settings.getLogTag());
            for (ReadHook hook : hooks.getReadHooks()) {
                Datamodel.registerReadHook(hook);
            }
            for (WriteHook hook : hooks.getWriteHooks()) {
                Datamodel.registerWriteHook(hook);
            }
            hooksRegistered = true;
        }

        new com.cydalor.torrofen.TorroFen(settings);
        initialized = true;

        running = true;
        sessionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    if (com.cydalor.torrofen.jni.JNI.core_execute(true) < 0) {
                        Log.e(Constants.DEFAULT_LOG_TAG, com.cydalor.torrofen.jni.JNI.strerror(
                                com.cydalor.torrofen.jni.JNI.get_last_error()));
                        break;
                    }
                }
            }
        }, "__axm_core_sessions__");
        sessionThread.start();
        Log.i(Constants.DEFAULT_LOG_TAG, "TorroFen started");
    }

    private static String folder(Context context, String name) {
        File folder = new File(context.getFilesDir(), name);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * Start the agent again, e.g. from a service after the app's process was restarted
     * @param service the service that restarts it
     * @param settings the settings, usually {@link AxSettings#restore(Context)}
     */
    public static void restart(Service service, AxSettings settings) throws Exception {
        start(service.getApplicationContext(), settings);
    }

    /**
     * Stop the sessions and the core; a running session ends first.
     */
    public static synchronized void close() {
        if (!initialized) {
            return;
        }
        running = false;
        com.cydalor.torrofen.jni.JNI.core_finish(0);
        try {
            sessionThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        initialized = false;
        Log.i(Constants.DEFAULT_LOG_TAG, "TorroFen closed");
    }

    /**
     * @return true while the agent runs
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Load the core library, once
     */
    public static synchronized void loadCore() {
        if (!coreLoaded) {
            System.loadLibrary(Constants.CORE_LIBRARY_NAME);
            coreLoaded = true;
        }
    }

    public static Notification getNotification() {
        return notification;
    }

    public static TaskType getTaskType() {
        return taskType;
    }

    /**
     * Queue an event; the session thread informs it in the next session
     */
    public static void scheduleEvent(TR69Event event) throws AxException {
        com.cydalor.torrofen.TorroFen.scheduleEvent(event);
    }
}
