package com.cydalor.torrofen;

/**
 *  Internal constants
 */
class Constants {
    /* Package name property identifier */
    static final String PACKAGE_ID = "com.cydalor.torrofen";
    /* Shared library name */
    static final String TORROFEN_LIBRARY = "torrofen";
    /* Compilation flavor property identifier */
    static final String FLAVOR_CYDALOR = "cydalor";
    /**
     * Flavor identifiers for the two compilation flavors.
     */
    static final String FLAVOR_ISP = "isp";

    static final String DM_DEVICE_MANUFACTURER = "Device.DeviceInfo.Manufacturer";
    static final String DM_DEVICE_PRODUCT_CLASS = "Device.DeviceInfo.ProductClass";
    static final String DM_DEVICE_MODEL = "Device.DeviceInfo.ModelName";
    /**
     * Read by TorroFen.version() on Android, where the value is cast to String.
     */
    static final String DM_DEVICE_SOFTWARE_VERSION = "Device.DeviceInfo.SoftwareVersion";
    static final String DM_CPEID = "Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.CPEID";
    static final String DM_CPEID_SOURCE = "Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.CPEIDSource";
    static final String DM_CLIENT_NAME = "Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.ClientName";
    static final String DM_CLIENT_VERSION = "Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.ClientVersion";
    static final String DM_WRAPPER_VERSION = "Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.WrapperVersion";
    static final String DM_RELEASE_FLAVOR = "Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.ReleaseFlavor";
    static final String DM_TR143_VERSION = "Device.DeviceInfo.X_CYDALOR-COM_DeviceInfo.TR143Version";

    /* Error messages */
    static final String Error_LIBRARY_NOT_LOADED_YET = "the core library was not loaded yet";
    /**
     * setEnv appends ":" and the negative native result code to this message.
     */
    static final String Error_UNABLE_TO_SAVE_ENV = "unable to save value inside the environment";
    static final String Error_NO_SDK_VERSION = "the SDK version is not available";

    /* Default values */
    static final int DEFAULT_PERIODIC_INTERVAL = 600;

    /* Files and Folders */
    static final String CPE_DAT_FILENAME = "cpe.dat";

    /* Android OS Identifier */
    static final String ANDROID_OS_NAME = "android";

    /* Universal OS identifiers */
    static final String WINDOWS_OS_NAME = "win";
    /**
     * These identifiers are all lower case.
     */
    static final String LINUX_OS_NAME = "linux";
    static final String MAC_OS_NAME = "mac";

    /* JVM OS Specific identifiers */
    static final String INTERNAL_OS_NAME_PROPERTY = "os.name";
    /**
     * Keys for System.getProperty, not values.
     */
    static final String VENDOR_PROPERTY = "java.vendor";
    static final String INTERNAL_USER_DIR_PROPERTY = "user.dir";

    /* Shared lib prefixes & extension */
    static final String WIN_LIB_EXTENSION = ".dll";
    /**
     * Example: LIB_PREFIX, TORROFEN_LIBRARY and LINUX_LIB_EXTENSION together give
     * libaxmobility.so.
     */
    static final String LINUX_LIB_EXTENSION = ".so";
    static final String OSX_LIB_EXTENSION = ".dylib";
    static final String LIB_PREFIX = "lib";

    /* Stack trace manipulation */
    static final int CALLEE_STACK_INDEX = 0;
    /**
     * Indexes into new Exception().getStackTrace(). Element 0 is the method that created the
     * exception, and element 1 is its caller.
     */
    static final int CALLER_STACK_INDEX = 1;

    /* Separator */
    static final String SPACE = " ";

    // Reserved Environment keys for internal use
    static final String ENV_API_FLAVOR = "__api_flavor__";

    // Errors
    static final String Error_INVALID_DATAMODEL_NAME = "invalid datamodel object name";
    /**
     * Thrown by setEnv and getEnv when Utils.nameIsInvalid rejects the name.
     */
    static final String Error_INVALID_ENV_NAME = "invalid environment value name";
    static final String Error_UNABLE_TO_SET_DATAMODEL_OBJECT = "unable to set datamodel object";
    /**
     * Thrown as a RuntimeException, not an AxException, whenever SDK.blockedCall refuses a call.
     */
    static final String Error_NOT_ALLOWED_TO_CALL = "not allowed to call this method";
}
