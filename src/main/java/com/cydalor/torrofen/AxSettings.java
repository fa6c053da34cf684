package com.cydalor.torrofen;

import com.cydalor.torrofen.datamodel.ObjectTemplate;
import com.cydalor.torrofen.transport.Axtract;
import com.cydalor.torrofen.transport.Key;
import com.cydalor.torrofen.transport.TR069;
import com.cydalor.torrofen.transport.TransportDriver;
import com.cydalor.torrofen.transport.TransportDriverModel;
import com.cydalor.torrofen.type.LogLevel;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class is needed in order to configure the lower layers.
 * </p>
 * <p>
 *     <b>NOT</b> thread safe! Settings object must be used from one thread.<br>
 *     Example:
 *     <pre>
 *         {@code
 *     AxSettings settings = AxSettings.Builder()
 *               .withPeriodic(600)
 *               .noBoot()
 *               .spv("P1","V1")
 *               .spv("P2","V2")
 *               .spv("P3","V3")
 *               .withLogTag("Mybrokenclient")
 *               .withLogLevel(LogLevel.INFO)
 *               .withTransportDriver(TR069.Builder().build("username:password@acs.example/axshell"))
 *               .build();
 *         }
 *     </pre>
 * </p>
 */
public class AxSettings {
    /**
     * These fields are not final because unpack(), applyBuilderChanges() and
     * updatePeriodicInterval() change them after construction.
     */
    private AxEvents events;
    /**
     * Stays null until unpack() runs, and getAcsURL() returns null while it is null. It is not
     * recomputed when applyBuilderChanges swaps the driver.
     */
    private Key expanded;
    private TransportDriver transportDriver;
    private ObjectTemplate objectTemplate;

    /**
     * This is a read-only view of the builder's map, not a copy. spv() calls made on the same
     * builder after build() still show up here.
     */
    private final Map<String, Object> spv;

    private int periodic = Constants.DEFAULT_PERIODIC_INTERVAL;
    /**
     * Final together with logTag and spv, so applyBuilderChanges can never alter boot, the log tag
     * or the overrides.
     */
    private final boolean boot;
    private LogLevel logLevel;
    /**
     * These initial values are always overwritten by the constructor with the builder's values.
     */
    private String dynamicLibraryPath = "";
    private String rootPath = "";
    private final String logTag;
    private String clientName = "";
    private String clientVersion = "";

    /**
     * <p>
     * Settings Builder
     * </p>
     * <p>
     *     Example:
     *     <pre>
     *         {@code
     *               .spv("P1","V1")
     *               .spv("P2","V2")
     *               .spv("P3","V3")
     *               .spv("P1000","V1000")
     *               .withTransportDriver(TR069.Builder().build("acs.example/axshell?type=tr369"))
     *               .withPeriodic(600)
     *               .withLogTag("Mybrokenclient")
     *               .withLogLevel(LogLevel.INFO)
     *               .noBoot()
     *               .build()
     *         }
     *     </pre>
     * </p>
     */
    public abstract static class Builder<T extends Builder<T>> {
        /**
         * The self-type T lets chained setters return the concrete builder subclass instead of the
         * base Builder.
         */
        private AxEvents events;
        private TransportDriver transportDriver;
        private ObjectTemplate objectTemplate;

        private String dynamicLibraryPath = "";
        private String logTag = Constants.PACKAGE_ID;
        private LogLevel logLevel = LogLevel.INFO;

        /**
         * Boot inform is on unless noBoot() or withBoot(false) is called.
         */
        private boolean bootEvent = true;
        private int periodic = Constants.DEFAULT_PERIODIC_INTERVAL;

        /**
         * First value per parameter wins, because spv() never overwrites an existing entry.
         */
        private final HashMap<String,Object> spv = new HashMap<>();

        private String rootPath = "";
        private String clientName = "";
        private String clientVersion = "";
        /**
         * Records which setters were called, keyed by method name, for applyBuilderChanges.
         * withTransportDriver, withPeriodic, withBoot, noBoot, spv and withLogTag are not
         * recorded, so their effect reaches only build(), never an existing settings instance.
         */
        private HashMap<String, Object> traceCalls = new HashMap<>();

        /**
         * @return self
         */
        public abstract T self();

        /**
         * <p>
         * Call for assign a {@link TransportDriver} protocol.
         * </p>
         * @param transportDriver the protocol
         * @return self
         */
        public T withTransportDriver(TransportDriver transportDriver) {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            this.transportDriver = transportDriver;
            return self();
        }

        /**
         * the periodic inform interval timer of the Agent should be disabled, internal value is set to 0
         * @return self
         */
        public T noPeriodic() {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            // The key stays recorded even if withPeriodic() is called later on this builder.
            // applyBuilderChanges then takes the builder's periodic, as build() does: 0 unless a
            // later withPeriodic() set another.
            traceCalls.put("noPeriodic", 0);
            this.periodic = 0;
            return self();
        }

        /**
         * the periodic inform interval timer of the Agent should be automatically 10 minutes (600). Default mode
         * @return self
         */
        public T withPeriodic() {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            // Not traced, so it reaches applyBuilderChanges only after noPeriodic() on this builder.
            this.periodic = Constants.DEFAULT_PERIODIC_INTERVAL;
            return self();
        }

        /**
         * the periodic inform interval timer of the Agent should be automatically set to value provided
         * @param periodic the value of interval in seconds
         * @return self
         */
        public T withPeriodic(int periodic) {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            // No range check is made. Passing 0 disables the timer through build(), just like
            // noPeriodic(), but it is not traced.
            this.periodic = periodic;
            return self();
        }

        /**
         * the boot inform should not happen
         * @return self
         */
        public T noBoot() {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            this.bootEvent = false;
            return self();
        }

        /**
         * the boot inform should happen
         * @return self
         */
        public T withBoot() {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            this.bootEvent = true;
            return self();
        }

        /**
         * the boot inform could be set
         * @param value inform boot if true, else inform boot disabled
         * @return self
         */
        public T withBoot(boolean value) {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            this.bootEvent = value;
            return self();
        }

        /**
         * if datamodel overriding should be done
         * @param parameter datamodel parameter which should be overwritten
         * @param value the overwritten data
         * @return self
         */
        public T spv(String parameter,Object value){
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }

            try {
                // Example: spv("P1","V1") followed by spv("P1","V2") keeps V1.
                spv.putIfAbsent(parameter, value);
            } catch (NoSuchMethodError ignored) {
                /* Fallback for runtimes without Map.putIfAbsent */
                if (!spv.containsKey(parameter)) {
                    // Gives the same first-value-wins result as putIfAbsent.
                    spv.put(parameter, value);
                }
            }
            return self();
        }

        /**
         * sets the tag used by the logger
         * @param logTag the tag name
         * @return self
         */
        public T withLogTag(String logTag) {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            this.logTag = logTag;
            return self();
        }

        /**
         * if logging should happen in other level,
         * default is LogLevel.INFO
         * @param logLevel logging level
         * @return self
         */
        public T withLogLevel(LogLevel logLevel) {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            // Traced even when null, so applyBuilderChanges copies a null level as well.
            traceCalls.put("withLogLevel", logLevel);
            this.logLevel = logLevel;
            return self();
        }

        /**
         * sets the path of the dynamic library
         * @param dynamicLibraryPath the path of the dynamic/shared library
         * @return self
         */
        public T atDependencyPath(String dynamicLibraryPath) {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            traceCalls.put("atDependencyPath", dynamicLibraryPath);
            this.dynamicLibraryPath = dynamicLibraryPath;
            return self();
        }

        /**
         * if TR069 protocol should be used
         * @param key TR069 key
         * @return self
         */
        public T withKey(String key) {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            // withKey and withTransportDriver write the same field, so the last call wins. The raw
            // key is traced so applyBuilderChanges can compare it with getRawKey().
            this.transportDriver = TR069.Builder().build(key);
            traceCalls.put("withKey", key);
            return self();
        }

        /**
         * sets the events callbacks
         * @param events the events instance or null
         * @return self
         */
        public T withEvents(AxEvents events) {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            // Traced even for null, so applyBuilderChanges can clear existing callbacks.
            traceCalls.put("withEvents", events);
            this.events = events;
            return self();
        }

        /**
         * sets the private root path
         * @param rootPath the path of the private root path
         * @return self
         */
        public T atRootPath(String rootPath) {
            /* Android ignores the root path */
            if (SDK.isAndroid()) {
                // On Android the path is neither stored nor traced, so rootPath stays "" and
                // applyBuilderChanges never changes it. This setter also has no blockedCall check.
                return self();
            }
            traceCalls.put("atRootPath", rootPath);
            this.rootPath = rootPath;
            return self();
        }

        /**
         * sets the client name
         * @param clientName Client Name
         * @return self
         */
        public T withClientName(String clientName) {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            traceCalls.put("withClientName", clientName);
            this.clientName = clientName;
            return self();
        }

        /**
         * sets the client version
         * @param clientVersion Client version
         * @return self
         */
        public T withClientVersion(String clientVersion) {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            traceCalls.put("withClientVersion", clientVersion);
            this.clientVersion = clientVersion;
            return self();
        }

        /**
         * Sets objectTemplate for datamodel objects
         * @return self
         */
        public T withDatamodelObjectTemplate(ObjectTemplate objectTemplate) {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            traceCalls.put("withDatamodelObjectTemplate", objectTemplate);
            this.objectTemplate = objectTemplate;
            return self();
        }

        /**
         * Build a settings instance
         * @return An instance of settings
         */
        public AxSettings build() throws AxException {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            // Each call creates a new settings object that shares the builder's spv map and the
            // driver and events references.
            return new AxSettings(this);
        }
    }

    /**
     * Get an instance of settings builder to customize options
     * @return instance of settings builder
     */
    public static Builder<?> Builder() {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        // The wildcard type hides InnerBuilder. Chaining still works because every setter returns
        // self().
        return new InnerBuilder();
    }

    /**
     * Helper for build the builder instance using new inner class
     */
    private static class InnerBuilder extends Builder<InnerBuilder> {
        @Override
        public InnerBuilder self() {
            /* Check for invalid calls */
            if (SDK.blockedCall(new Exception().getStackTrace())) {
                // Every setter ends in self(), so each chained call runs the blockedCall check
                // twice.
                throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
            }
            return this;
        }
    }

    /**
     * <p>
     * Constructor
     * </p>
     * @param builder {@link Builder}
     */
    public AxSettings(Builder<?> builder) {
        // traceCalls is not copied. It stays on the builder for applyBuilderChanges.
        dynamicLibraryPath = builder.dynamicLibraryPath;
        logLevel = builder.logLevel;
        logTag = builder.logTag;
        periodic = builder.periodic;
        boot = builder.bootEvent;
        events = builder.events;
        spv = Collections.unmodifiableMap(builder.spv);
        rootPath = builder.rootPath;
        clientName = builder.clientName;
        clientVersion = builder.clientVersion;

        // Stays null unless withKey or withTransportDriver was called. getKey(), unpack(),
        // toJson() and the transport getters call into it.
        transportDriver = builder.transportDriver;
        objectTemplate = builder.objectTemplate;
    }

    /**
     * <p>
     * If inform by interval is required
     * </p>
     * @return 0 if disabled, otherwise enabled
     */
    public int getPeriodic() {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        return periodic;
    }

    /**
     * <p>
     * If inform on boot is required
     * </p>
     * @return boot or not
     */
    public boolean getBoot() {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        return boot;
    }

    /**
     * <p>
     * Getter for the tag which is used by Logger
     * </p>
     * @return Tag
     */
    public String getLogTag() {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        return logTag;
    }

    /**
     * <p>
     * Getter for the level which is used by Logger
     * </p>
     * @return Level
     */
    public LogLevel getLogLevel() {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        return logLevel;
    }

    /**
     * <p>
     * Getter for the path of dynamic library
     * </p>
     * @return Path of Dynamic library
     */
    String getDependencyPath() {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        return dynamicLibraryPath;
    }

    /**
     * Returns to the external caller raw value
     * @return raw key
     */
    public String getKey() {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        // Returns the raw key of the current driver, which may be a different driver than the one
        // given at build time.
        return transportDriver.getRawKey();
    }

    /**
     * @return URL if possible
     */
    String getAcsURL() {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        // Returns null until unpack() has run.
        return expanded != null ? expanded.getUrl() : null;
    }

    /**
     * Provides internal logic with manual changes
     * @return pairs of key-values
     */
    protected Map<String, Object> getSpvs() {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        return spv;
    }

    /**
     * <p>
     * Getter of an object {@link AxEvents}
     * </p>
     * @return Events
     */
    AxEvents getEvents() {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        return events;
    }

    /**
     * Unpack the key and extract URL/Target from the returned payload
     */
    void unpack() {
        // Each call replaces the previous result. After applyBuilderChanges swaps the driver,
        // expanded still reflects the old one until this runs again.
        expanded = transportDriver.extract();
    }

    /**
     * @return path in filesystem
     */
    String getRootPath() { return rootPath; }

    /**
     * Returns to the external caller raw value
     *
     * @return ClientName
     */
    public String getClientName() {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        return clientName;
    }

    /**
     * Returns to the external caller raw value
     *
     * @return ClientVersion
     */
    public String getClientVersion() {
        /* Check for invalid calls */
        if (SDK.blockedCall(new Exception().getStackTrace())) {
            throw new RuntimeException(Constants.Error_NOT_ALLOWED_TO_CALL);
        }
        return clientVersion;
    }

    /**
     * Get an instance of requested driver model
     *
     * @return TransportDriver
     */
    TransportDriver getTransportDriver() {
        return transportDriver;
    }

    /**
     * Returns to the external caller required data
     *
     * @return TransportDriverModel
     */
    protected TransportDriverModel getTransportDriverModel() {
        return  transportDriver.getType();
    }

    /**
     * Saves the new periodic inform interval in settings
     *
     * @param newValue the new value of periodic inform interval
     */
    protected void updatePeriodicInterval(int newValue) {
        // Unlike the getters, this setter has no blockedCall check and no range check. A value of
        // 0 disables the periodic timer.
        periodic = newValue;
    }

    /**
     * @return object for Datamodel object
     */
    public ObjectTemplate getObjectTemplate() {
        return objectTemplate;
    }

    /**
     * Apply changes from Builder towards existing settings instance
     *
     * @param builder the builder which the changes should apply
     */
    public void applyBuilderChanges(Builder<?> builder) {
        /* Only when calls were traced */
        if (builder.traceCalls.size() > 0) {
            /* Check for new periodic interval */
            if (builder.traceCalls.containsKey("noPeriodic")) {
                /* Disable periodic timer, unless a later withPeriodic() set another interval */
                periodic = builder.periodic;
            }
            // Only traced setters are applied here. A builder with none recorded leaves the
            // instance unchanged.
            if (builder.traceCalls.containsKey("withLogLevel")) {
                LogLevel newValue = (LogLevel) builder.traceCalls.get("withLogLevel");
                if (logLevel != newValue) {
                    logLevel = newValue;
                }
            }
            if (builder.traceCalls.containsKey("atDependencyPath")) {
                String newPath = (String) builder.traceCalls.get("atDependencyPath");
                if (!dynamicLibraryPath.equals(newPath)) {
                    dynamicLibraryPath = newPath;
                }
            }
            if (builder.traceCalls.containsKey("withKey")) {
                String newKey = (String) builder.traceCalls.get("withKey");
                // A TR069 driver is rebuilt only when the raw key differs. A driver set through
                // withTransportDriver is never applied here, and expanded keeps its old value.
                if (!transportDriver.getRawKey().equals(newKey)) {
                    transportDriver = TR069.Builder().build(newKey);
                }
            }
            if (builder.traceCalls.containsKey("withEvents")) {
                // Assigned without comparison, so a traced null replaces existing callbacks.
                events = (AxEvents) builder.traceCalls.get("withEvents");
            }
            if (builder.traceCalls.containsKey("atRootPath")) {
                String newPath = (String) builder.traceCalls.get("atRootPath");
                if (!rootPath.equals(newPath)) {
                    rootPath = newPath;
                }
            }
            if (builder.traceCalls.containsKey("withClientName")) {
                String newClientName = (String) builder.traceCalls.get("withClientName");
                if (!clientName.equals(newClientName)) {
                    clientName = newClientName;
                }
            }
            if (builder.traceCalls.containsKey("withClientVersion")) {
                String newClientVersion = (String) builder.traceCalls.get("withClientVersion");
                if (!clientVersion.equals(newClientVersion)) {
                    clientVersion = newClientVersion;
                }
            }
            if (builder.traceCalls.containsKey("withDatamodelObjectTemplate")) {
                objectTemplate = (ObjectTemplate) builder.traceCalls.get("withDatamodelObjectTemplate");
            }
        }
    }

    /**
     * <p>
     * Generate a json from settings instance
     * </p>
     * @return json data
     */
    String toJson() {
        // Example with periodic 600, no boot, one override P1=V1 and a root path:
        // {"datamodel":{"objects":[{"Device.ManagementServer.URL":url},{"P1":"V1"}]},"transport":{"periodic":600,"boot":false,"execute":false,"type":model
        // value},"core":{"path":root}}.
        CoreArguments arguments = new CoreArguments();
        arguments.transport = new CoreArguments.Transport(periodic,boot,transportDriver.getType());
        arguments.datamodel = new CoreArguments.Datamodel(getAcsURL(),getSpvs());

        // With an empty root path, core stays null and Gson's default leaves the "core" key out.
        if (!rootPath.isEmpty())
            arguments.core = new CoreArguments.Core(rootPath);

        return new Gson().toJson(arguments);
    }

    /**
     * Serialize the configuration values of the {@link TransportDriver} instance
     * @return {@link TransportDriverModel} implemented object serialized
     */
    protected Object serializeTransportDriver() {
        return transportDriver.serialize();
    }

    /**
     * Retrieve {@link TransportDriver} instances gets called internally
     */
    protected static TransportDriver deserializeTransportDriver(TransportDriverModel model, Object data) {
        TransportDriver transportDriver = null;
        // Only AXTRACT and TR069 are handled. Any other model returns null.
        switch (model) {
            case AXTRACT:
                transportDriver = Axtract.Builder().deserialize(data);
                break;
            case TR069:
                transportDriver = TR069.Builder().deserialize(data);
                break;
        }
        return transportDriver;
    }

    /**
     * Reinstantiate the persisted profile
     * @param profile the raw key
     * @return {@link TR069} object
     */
    protected static TransportDriver deserializeTransportDriver(String profile) {
        // A plain string profile is always rebuilt as a TR069 driver.
        return TR069.Builder().build(profile);
    }

    /**
     * Used for Gson
     */
    private static class CoreArguments {

        @SerializedName("datamodel")
        Datamodel datamodel;

        @SerializedName("transport")
        Transport transport;

        @SerializedName("core")
        Core core;

        private static class Datamodel {
            @SerializedName("objects")
            HashMap<String,Object>[] objects;

            Datamodel(String acsURL, Map<String, Object> spvs) {
                List<HashMap<String,Object>> list = new ArrayList<>();

                // The ACS URL entry is always first in the objects list, even when the URL is
                // null.
                HashMap<String,Object> acsUrlEntry = new HashMap<>();
                acsUrlEntry.put("Device.ManagementServer.URL",acsURL);
                list.add(acsUrlEntry);

                // Each override becomes its own single-entry map. Their order follows HashMap
                // iteration, not the order of the spv() calls.
                for (Map.Entry<String, Object> entry : spvs.entrySet()) {
                    HashMap<String,Object> spvEntry = new HashMap<>();
                    spvEntry.put(entry.getKey(), entry.getValue());
                    list.add(spvEntry);
                }
                objects = list.toArray(new HashMap[0]);
            }
        }

        private static class Transport {
            @SerializedName("periodic")
            int periodic;

            @SerializedName("boot")
            boolean boot;

            /**
             * Always serialized as false. Execution starts separately, through core_execute.
             */
            @SerializedName("execute")
            boolean execute = false;

            @SerializedName("type")
            String type;

            Transport(int periodic, boolean boot, TransportDriverModel transportDriverModel) {
                this.periodic = periodic;
                this.boot = boot;
                // The JSON carries the model's getValue() string, not the enum name.
                this.type = transportDriverModel.getValue();
            }
        }

        private static class Core {
            @SerializedName("path")
            String path;

            Core(String rootPath) {
                this.path = rootPath;
            }
        }
    }
}
