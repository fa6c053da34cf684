package com.cydalor.torrofen;

import com.cydalor.torrofen.events.CoreEvents;
import com.cydalor.torrofen.jni.JNI;
import com.cydalor.torrofen.transport.TransportDriver;
import com.cydalor.torrofen.type.TR69Event;

import java.io.IOException;

/**
 * <p>
 * Main Objects class for keeping track of components, starting and shutting down. <br>
 *     <p>
 *         Example:
 *     </p>
 *     <pre>
 *         {@code
 *
 *      public static void main(String[] args) {
 *          AxSettings settings = AxSettings.Builder()
 *              .withPeriodic(600)
 *              .noBoot()
 *              .spv("P1","V1")
 *              .spv("P2","V2")
 *              .spv("P3","V3")
 *              .withLogTag("CPE_LOG")
 *              .withLogLevel(LogLevel.INFO)
 *              .atDependencyPath("/opt/my_precompiled_files/")
 *              .withKey("myClientID:password@acs.example/acs?port=443")
 *              .withEvents(null)
 *              .atRootPath("/etc/axagent/files")
 *              .withClientName("MyClientName")
 *              .withClientVersion("1.2.x")
 *                .build();
 *      try {
 *          TorroFen mobility = new TorroFen(settings);
 *          try {
 *              mobility.start();
 *          } catch (AxException exception) {
 *              mobility.shutdown();
 *          }
 *      } catch (AxException exception) {
 *          //Error
 *      }
 *
 *  }
 *         }
 *     </pre>
 *
 * </p>
 */
public class TorroFen {

    /**
     * Handle returned by JNI.core_start and handed back to JNI.core_finish in shutdown(). It is
     * set once, in the constructor, and never changes afterwards.
     */
    private final long coreHandle;
    private final AxSettings settings;

    /**
     * <p>
     * Create the mobility instance and start the core layer
     * </p>
     * @param settings the settings instance
     */
    public TorroFen(final AxSettings settings) throws AxException, RuntimeException, IOException {
        /* Start SDK */
        SDK.start(settings);
        /* Unpack the settings key data */
        if (!settings.getKey().isEmpty()) {
            // The key is expanded only when a raw key is present. With an empty key, getAcsURL()
            // stays null. This runs before core_start so the expanded key is already in the
            // settings the core receives.
            settings.unpack();
        }
        /* CPE */
        CPE cpe = null;
        /* For desktop we need to publish the CPE id, Android is embedded */
        if (!SDK.isAndroid()) {
            // The CPE constructor reads or creates cpe.dat under the root path and can throw
            // IOException. publish() goes through setEnv, which throws on desktop unless
            // SDK.isLibraryLoaded() reports true, so this must come after SDK.start.
            cpe = new CPE(settings);
            cpe.publish();
        }
        /* Start the digest layer and pass over data inputed by settings */
        coreHandle = JNI.core_start(settings);
        /* If something went wrong raise an exception */
        if (JNI.get_last_error() != 0) {
            // Failure is detected through get_last_error, not through the returned handle. When
            // this throws, no TorroFen exists, so shutdown() cannot be called for this
            // core_start.
            throw new AxException(JNI.strerror(JNI.get_last_error()));
        }
        // cpe is null on Android, because the block above runs only on desktop.
        Datamodel.initialize(settings, cpe);
        this.settings = settings;
        // Reached only if every step above succeeded. Any exception skips the onSuccess callback.
        callOnSuccessEvent(settings);
    }

    /**
     * <p>
     * Call the onSuccess callback if exists
     * </p>
     * @param settings the settings instance
     */
    private void callOnSuccessEvent(AxSettings settings) {
        // Both levels may be null, since withEvents(null) is accepted and getCoreEvents() may
        // return null. The callback fires only when both are set.
        AxEvents events = settings.getEvents();
        if (events != null) {
            CoreEvents coreEvents = events.getCoreEvents();
            if (coreEvents != null) {
                coreEvents.onSuccess();
            }
        }
    }

    /**
     * <p>
     * Start the execution inside the core layer.
     * </p>
     * @throws AxException if execute failed
     */
    public void start() throws AxException {
        /* Android does not start with this method */
        if (SDK.isAndroid()) {
            // On Android this returns silently, without calling into the core.
            return;
        }
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            // blockedCall inspects the current stack trace. A refusal is a RuntimeException, not
            // an AxException, so callers catching only AxException will not see it.
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        /* Execute inside the digest layer */
        if (JNI.core_execute(false) < 0) {
            throw new AxException(JNI.strerror(JNI.get_last_error()));
        }
    }

    /**
     * <p>
     * Shutdown the mobility layer tasks also the core layer.
     * </p>
     * @throws AxException if shutdown fails
     * @throws RuntimeException if the 'shutdown' call was not allowed to be done
     */
    public void shutdown() throws AxException, RuntimeException {
        /* Android does not stop with this method */
        if (SDK.isAndroid()) {
            return;
        }
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        /* Wait for the digest layer to finish and release memory from heap */
        if (JNI.core_finish(coreHandle) < 0) {
            throw new AxException(JNI.strerror(JNI.get_last_error()));
        }
    }

    /**
     * <p>
     * The callbacks are iterated in the data model tree and removed.
     * </p>
     * @throws RuntimeException if the 'cleanupHooks' call was not allowed to be done
     */
    public void cleanupHooks() throws RuntimeException {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        // Unlike start() and shutdown(), there is no Android early return, so hooks are removed on
        // every platform.
        Datamodel.cleanupHooks();
    }

    /**
     * <p>
     * Return the SDK Version. On Android the version is read from the data model.
     * </p>
     * @return the library version
     * @throws AxException if an error happened while retrieves the SDK version
     */
    public static String version() throws AxException {
        /* Android reads the SDK version from the data model */
        if (SDK.isAndroid()) {
            // On Android the value comes from the data model and is cast to String without a null
            // check. Only the desktop branch throws when no version is available.
            return Datamodel.get(Constants.DM_DEVICE_SOFTWARE_VERSION);
        } else {
            /* Get the SDK Version from the C API */
            String version = JNI.version();
            if (version == null) {
                throw new AxException(Constants.Error_NO_SDK_VERSION);
            } else {
                return version;
            }
        }
    }

    /**
     * <p>
     * Method to schedule an ACS session
     * </p>
     * @throws AxException   if checks failed
     * @throws RuntimeException if the 'run' call was not allowed to be done
     */
    public void run() throws AxException, RuntimeException {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        // run() always schedules MANUAL_REQUEST. Use scheduleEvent() for any other event.
        if (JNI.schedule_event(TR69Event.MANUAL_REQUEST) < 0) {
            throw new AxException(JNI.strerror(JNI.get_last_error()));
        }
    }

    /**
     * <p>
     * Method to schedule an ACS session with a custom {@code TR69Event}.
     * </p>
     * @param event the event to schedule
     * @throws AxException   if checks failed
     * @throws RuntimeException if the 'scheduleEvent' call was not allowed to be done
     */
    public static void scheduleEvent(TR69Event event) throws AxException, RuntimeException {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        // Static, so it needs no TorroFen instance. It also has no Android early return.
        if (JNI.schedule_event(event) < 0) {
            throw new AxException(JNI.strerror(JNI.get_last_error()));
        }
    }

    /**
     * <p>
     * Method to cancel an ACS session
     * </p>
     * <p>
     * Even if this method returns with success, there is no guarantee that the cancellation made effect!
     * <p/>
     * @param retryAfterCancel flag passed to the core layer with the cancel request
     * @throws AxException   if checks failed
     * @throws RuntimeException if the 'cancel' call was not allowed to be done
     */
    public void cancel(boolean retryAfterCancel) throws AxException, RuntimeException {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        // A non-negative result means only that the request was accepted, not that the session
        // stopped.
        if (JNI.cancel_current_event(retryAfterCancel) < 0) {
            throw new AxException(JNI.strerror(JNI.get_last_error()));
        }
    }

    /**
     * <p>
     * This method persists a value inside the environment.
     * </p>
     * @param name the name which should be use to identify the data
     * @param value the data which should be saved
     * @throws AxException if name or value are invalid
     * @throws RuntimeException if the 'setEnv' call was not allowed to be done
     */
    public static void setEnv(String name, Object value) throws AxException, RuntimeException {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        /* If the SO is not Android we check if the shared library was loaded */
        if (!SDK.isAndroid()) {
            /* Check if the shared is loaded */
            if (!SDK.isLibraryLoaded()) {
                // The current OS name is appended after ":" to help tell platforms apart in logs.
                throw new AxException(Constants.Error_LIBRARY_NOT_LOADED_YET + ":" + SDK.currentOS());
            }
        }
        /* Check if the name is valid */
        if (Utils.nameIsInvalid(name)) {
            throw new AxException(Constants.Error_INVALID_ENV_NAME);
        }
        // Any negative result is an error. The raw code, not strerror text, is appended after ":".
        int result = JNI.env_set(name, value);
        if (result < 0) {
            throw new AxException(Constants.Error_UNABLE_TO_SAVE_ENV + ":" + result);
        }
    }

    /**
     * <p>
     * This method retrieves a value from the environment.
     * </p>
     * @param name the name which the data was saved
     * @return the value saved in the environment
     * @throws AxException when accessing the internal native library space failed
     * @throws RuntimeException if the 'getEnv' call was not allowed to be done
     */
    public static Object getEnv(String name) throws AxException {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        /* If the SO is not Android we check if the shared library was loaded */
        if (!SDK.isAndroid()) {
            /* Check if the shared is loaded */
            if (!SDK.isLibraryLoaded()) {
                throw new AxException(Constants.Error_LIBRARY_NOT_LOADED_YET + ":" + SDK.currentOS());
            }
        }
        /* Check if the name is valid */
        if (Utils.nameIsInvalid(name)) {
            throw new AxException(Constants.Error_INVALID_ENV_NAME);
        }
        // Returned unchecked. Whatever the native side gives, including null, reaches the caller.
        return JNI.env_get(name);
    }

    /**
     * @return Transport Driver
     */
    public TransportDriver getTransportDriver() {
        // Returns the settings' current driver, which applyBuilderChanges may have replaced since
        // construction.
        return settings.getTransportDriver();
    }
}
