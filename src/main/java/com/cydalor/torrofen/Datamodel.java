package com.cydalor.torrofen;

import com.cydalor.torrofen.datamodel.ObjectTemplate;
import com.cydalor.torrofen.datamodel.ReadHook;
import com.cydalor.torrofen.datamodel.Table;
import com.cydalor.torrofen.datamodel.WriteHook;
import com.cydalor.torrofen.jni.JNI;
import com.cydalor.torrofen.utils.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A wrapper class to setup, register, configure the TR-181 datamodel internally.
 */
public class Datamodel {

    /**
     * These lists are static and shared by the whole process. They are only read at initialize, so
     * anything registered later waits for the next initialize.
     */
    private static final ArrayList<ReadHook> readHooks = new ArrayList<>();
    private static final ArrayList<WriteHook> writeHooks = new ArrayList<>();
    private static final ArrayList<ObjectTemplate> objectTemplates = new ArrayList<>();

    /**
     * Order matters: queued templates, then the settings template, then read hooks, then write
     * hooks, and only then wrapper parameters. The first native failure stops everything with an
     * AxException carrying the native error text, and nothing already added is undone here.
     */
    static void initialize(AxSettings settings, CPE cpe) throws AxException {
        for (ObjectTemplate o : objectTemplates) {
            Log.d(String.format(Locale.getDefault(), "Adding datamodel object template '%s.%s'",
                    o.getParent(), o.getName()));
            if (JNI.dm_add_template(o) < 0) {
                throw new AxException(JNI.strerror(JNI.get_last_error()));
            }
        }

        if (settings.getObjectTemplate() != null) {
            ObjectTemplate o = settings.getObjectTemplate();
            Log.d(String.format(Locale.getDefault(), "Adding datamodel object template '%s.%s' from settings",
                    o.getParent(), o.getName()));
            if (JNI.dm_add_template(o) < 0) {
                throw new AxException(JNI.strerror(JNI.get_last_error()));
            }
        }
        for (ReadHook h : readHooks) {
            if (JNI.dm_register_read_hook(h) < 0) {
                throw new AxException(JNI.strerror(JNI.get_last_error()));
            }
        }
        for (WriteHook h : writeHooks) {
            if (JNI.dm_register_write_hook(h) < 0) {
                throw new AxException(JNI.strerror(JNI.get_last_error()));
            }
        }

        // This runs last and writes through the public set(), so each write passes blockedCall. It
        // passes because the caller frame belongs to com.cydalor.torrofen.
        updateWrapperParameters(settings, cpe);

        Log.d("Datamodel wrapper ready");
    }

    private static void updateWrapperParameters(AxSettings settings, CPE cpe) throws AxException {
        String flavor = SDK.getFlavor();
        set("Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.ReleaseFlavor", flavor);

        // On Android only ReleaseFlavor is written. Every parameter below is set outside Android
        // only.
        if (SDK.isAndroid()) {
            return;
        }
        String flavorVersion = SDK.getFlavorVersion();
        set("Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.WrapperVersion", flavorVersion);
        set("Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.ClientName", settings.getClientName());
        set("Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.ClientVersion", settings.getClientVersion());
        set("Device.DeviceInfo.ProductClass", "LIB");
        // The CPE is optional, so the device identity fields are written only when one was given.
        if (cpe != null) {
            set("Device.DeviceInfo.ModelName", cpe.getModel());
            set("Device.DeviceInfo.Manufacturer", cpe.getManufacturer());
            set("Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.CPEID", cpe.getID());
            set("Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.CPEIDSource", cpe.getSource());
        }
        // SoftwareVersion is the TR143Version value with the wrapper version appended. For
        // example, "2.0-" read back gives "2.0-1.3.0-rc1".
        if (!flavor.equals("cydalor")) {
            String softwareVersion = (String) get("Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.TR143Version") + flavorVersion;
            set("Device.DeviceInfo.SoftwareVersion", softwareVersion);
        }
    }

    /**
     * Write hooks are cleaned before read hooks. The lists are not emptied, so the same hooks are
     * registered again on a later initialize.
     */
    static void cleanupHooks() {
        for (WriteHook h : writeHooks) {
            h.cleanup();
        }
        for (ReadHook h : readHooks) {
            h.cleanup();
        }
    }

    /**
     * Set a datamodel object by name
     * @param name the datamodel object name
     * @param value the value of the object to be set
     * @throws AxException if the name is invalid or the operation failed
     * @throws RuntimeException if the call is not allowed for the current flavor
     */
    public static void set(String name, Object value) throws AxException, RuntimeException {
        // The trace is built here, so element 0 is this method ("set") and element 1 is its
        // caller. blockedCall depends on that layout.
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException("not allowed to call this method");
        }
        // The name must pass the character check and contain a dot, as
        // "Device.DeviceInfo.ModelName" does.
        if (!isNameValid(name))
            throw new AxException("invalid datamodel object name:" + name);
        // A null value is rejected in Java and never reaches the native set.
        if (value == null)
            throw new NullPointerException();
        // Any negative native return is a failure. The message adds the last native error text.
        if (JNI.dm_set(name, value) < 0)
            throw new AxException("unable to set datamodel object:" + name + ":" + JNI.strerror(JNI.get_last_error()));
    }

    /**
     * Get the value of a datamodel object by name
     * @param name the datamodel object name
     * @return the datamodel object value
     * @throws AxException if the name is invalid
     */
    public static <T> T get(String name) throws AxException {
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException("not allowed to call this method");
        }
        if (!isNameValid(name))
            throw new AxException("invalid datamodel object name");
        // No native error check is made here. Whatever dm_get returns is handed back as is.
        return (T) JNI.dm_get(name);
    }

    /**
     * Get the pending value of a datamodel object by name.
     * @param name the datamodel object name
     * @return the datamodel object value
     * @throws AxException if the name is invalid
     */
    public static <T> T getPending(String name) throws AxException {
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException("not allowed to call this method");
        }
        if (!isNameValid(name))
            throw new AxException("invalid datamodel object name");
        return (T) JNI.dm_get_pending(name);
    }

    /**
     * check that a datamodel object name is valid (doesnt contain invalid characters and contains a '.')
     * @param name the datamodel object name to be checked
     * @return true if an object name is valid, false otherwise
     */
    private static boolean isNameValid(String name) {
        // A name without a dot, such as "Device", is rejected even when its characters are
        // acceptable.
        return !Utils.nameIsInvalid(name) && name.contains(".");
    }

    /**
     * Get the Table (Instance Group) to the datamodel instance that path references
     * @param name the path to a known datamodel instance
     * @return the table that contains the instance referenced by name
     * @throws AxException if the operation failed
     * @throws RuntimeException if the call is not allowed for the current flavor
     */
    public static Table getObjectInstance(String name) throws AxException, RuntimeException {
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException("not allowed to call this method");
        }
        // The name is not validated here. Failure is detected only through a nonzero last native
        // error, never from the handle value.
        long handle = JNI.dm_get_object_instance(name);

        if (JNI.get_last_error() != 0)
            throw new AxException(JNI.strerror(JNI.get_last_error()));

        return new Table(handle);
    }

    /**
     * Get the next Table (instance) of the Table group.
     *
     * @param table the table passed as origin for the next instance in the table group
     * @return the next instance in the table group
     * @throws AxException if the operation failed
     * @throws RuntimeException if the call is not allowed for the current flavor
     */
    public static Table getNextInstance(Table table) throws AxException, RuntimeException {
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException("not allowed to call this method");
        }
        // As with getObjectInstance, only a nonzero last native error counts as failure. The
        // returned handle is wrapped unchecked.
        long handle = JNI.dm_get_next_object_instance(table.getHandle());

        if (JNI.get_last_error() != 0)
            throw new AxException(JNI.strerror(JNI.get_last_error()));

        return new Table(handle);
    }

    /**
     * Set a datamodel object by name
     * @param table the table to which belongs the value to be set to
     * @param name name of the object contained within the table
     * @param value the value of the object to be set
     * @throws AxException if the name is invalid or the operation failed
     * @throws RuntimeException if the call is not allowed for the current flavor
     */
    public static <T> void set(Table table, String name, T value) throws AxException, RuntimeException {
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException("not allowed to call this method");
        }
        // The name is relative to the table, so only the character check applies and no dot is
        // required.
        if (Utils.nameIsInvalid(name))
            throw new AxException("invalid datamodel object name:" + name);
        if (value == null)
            throw new NullPointerException();
        if (JNI.dm_instance_set(table.getHandle(), name, value) < 0)
            throw new AxException("unable to set datamodel object:" + name + ":" + JNI.strerror(JNI.get_last_error()));
    }

    /**
     * Delete the instances that follow the given table
     *
     * @param table the table after which the instances are deleted
     * @throws AxException if the operation failed
     * @throws RuntimeException if the call is not allowed for the current flavor
     */
    public static void clearNextInstances(Table table) throws AxException, RuntimeException {
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException("not allowed to call this method");
        }
        if (JNI.dm_instance_delete_next(table.getHandle()) < 0)
            throw new AxException(JNI.strerror(JNI.get_last_error()));
    }

    /**
     * Register a ReadHook, added to the datamodel on initialization
     * @param h a ReadHook object, see {@link ReadHook}
     * @throws RuntimeException if the call is not allowed for the current flavor
     */
    public static void registerReadHook(ReadHook h) throws RuntimeException {
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException("not allowed to call this method");
        }
        // This only queues the hook for the next initialize. The same hook added twice is kept
        // twice and registered twice.
        readHooks.add(h);
    }

    /**
     * Register a WriteHook, added to the datamodel on initialization
     * @param h a WriteHook object, see {@link WriteHook}
     * @throws RuntimeException if the call is not allowed for the current flavor
     */
    public static void registerWriteHook(WriteHook h) throws RuntimeException {
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException("not allowed to call this method");
        }
        writeHooks.add(h);
    }

    /**
     * Add an object template to the datamodel, added on initialization
     * @param o an ObjectTemplate to be added
     * @throws RuntimeException if the call is not allowed for the current flavor
     */
    public static void addDatamodelTemplate(ObjectTemplate o) throws RuntimeException {
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException("not allowed to call this method");
        }
        // Queued templates are added before any template given in the settings.
        objectTemplates.add(o);
    }

}
