package com.cydalor.torrofen;

import com.cydalor.torrofen.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * This class offers utility functions to internally verify the OS where this SDK is running or
 * to load specific dependencies that may be needed to ensure it works as expected.
 */
class SDK {

    private static String manifestFlavor;
    private static String manifestFlavorVersion;

    private static String flavor;
    private static boolean libraryLoaded;
    private static boolean manifestLoaded;
    private static String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);

    private static HashMap<String, HashSet<String>> flavors = new HashMap<>();
    private static HashSet<String> restrictedFlavors = new HashSet<>();

    static {
        // These are the public method names an "isp" build may call from outside the package. All
        // other names are blocked for that flavor.
        HashSet<String> ispFunctions = new HashSet<>(Arrays.asList("shutdown", "run", "cancel", "start", "get", "set",
                "addDatamodelTemplate", "Builder", "atDependencyPath", "withKey", "withEvents", "noPeriodic",
                "withClientName", "withClientVersion", "withLogLevel", "withDatamodelObjectTemplate", "atRootPath",
                "build", "withTR143Events", "withTR143DetailEvents", "withCoreEvents", "withCycleEvents"));
        restrictedFlavors.add("isp");
        flavors.put("isp", ispFunctions);
        // The flavor is preloaded at class load, so blockedCall works before start() has run.
        flavor = preLoadFlavor();
    }

    /**
     * There is an initial state where we preload the flavor to be able to register the
     * proper functions based on the type of distribution
     *
     * @return the flavor from the system property on Android, otherwise the manifest flavor
     */
    private static String preLoadFlavor() {
        if (isAndroid()) {
            // If this property is unset, the flavor is null and nothing is restricted until
            // loadFlavor replaces it.
            return System.getProperty("__torrofen_flavor__");
        } else {
            // outside Android the flavor is read from the jar manifest
            return loadFlavorFromManifest();
        }
    }

    /**
     * Try to get the jar flavor from the manifest
     * @return the jar flavor
     */
    private static String loadFlavorFromManifest() {
        if (manifestLoaded) {
            return manifestFlavor;
        }

        try {
            String className = TorroFen.class.getSimpleName() + ".class";
            String classPath = TorroFen.class.getResource(className).toString();

            // If getResource throws before this point, manifestLoaded stays false and the lookup
            // is retried on the next call.
            manifestFlavor = "cydalor"; // default

            if (classPath.startsWith("jar")) {
                // For example, "jar:file:/x/a.jar!/com/cydalor/torrofen/TorroFen.class" becomes
                // "jar:file:/x/a.jar!/META-INF/MANIFEST.MF".
                String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
                try (InputStream stream = new URL(manifestPath).openStream()) {
                    Manifest manifest = new Manifest(stream);
                    Attributes attr = manifest.getMainAttributes();
                    String v = attr.getValue("FLAVOR");
                    if (v != null) {
                        manifestFlavor = v.toLowerCase();
                    }
                    v = attr.getValue("FLAVOR_VERSION");
                    if (v != null) {
                        manifestFlavorVersion = v;
                    }
                } catch (IOException ignored) {
                    // just in case we did not find the manifest we do not want to stop the execution.
                }
            }
            // A manifest read failure still counts as loaded, so the "cydalor" default stays in
            // place from then on.
            manifestLoaded = true;
        } catch (Exception ignored) {
        }
        return manifestFlavor;
    }

    /**
     * Flavors outside restrictedFlavors are never blocked. Otherwise a call passes when its caller
     * is inside com.cydalor.torrofen, or when the called method's name is on that flavor's list.
     */
    static boolean blockedCall(StackTraceElement[] stackTrace) {
        if (!restrictedFlavors.contains(flavor)) {
            return false;
        }

        try {
            if (stackTrace[Constants.CALLER_STACK_INDEX].getClassName().startsWith("com.cydalor.torrofen")) {
                return false;
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
            // With a one-element trace there is no caller frame, so element 0 is checked against
            // the package instead.
            if (stackTrace[Constants.CALLEE_STACK_INDEX].getClassName().startsWith("com.cydalor.torrofen")) {
                return false;
            }
        }

        HashSet<String> allowedMethods = flavors.get(flavor);
        if (allowedMethods == null) {
            return true;
        }
        // Only the method name is matched, so every overload of a listed name, such as both set
        // methods, is allowed.
        return !(allowedMethods.contains(stackTrace[Constants.CALLEE_STACK_INDEX].getMethodName()));
    }

    /**
     * verify if the current operating system is Android.
     * This method is a heuristic it checks OS and java.vendor to see if it contains 'android'
     * @return true if android, false otherwise
     */
    static boolean isAndroid() {
        String vendor = System.getProperty("java.vendor").toLowerCase(Locale.ROOT);
        // os.name must be exactly "linux" and java.vendor must contain "android".
        return osName.equals("linux") && vendor.contains("android");
    }

    /**
     * verify if the current operation system is windows
     * @return true if windows, false otherwise
     */
    static boolean isWindows() {
        return osName.contains("win");
    }

    /**
     * same as @isWindows but for OSX
     * @return true if OSX, false otherwise
     */
    static boolean isOSX() {
        return osName.contains("mac");
    }

    /**
     * get the current operating system
     * @return the operating system name (the system property os.name) all lower case
     */
    static String currentOS() {
        return osName;
    }

    /**
     * load the native library outside Android, or the API flavor on Android
     */
    static void start(AxSettings settings) {

        // Outside Android the native library is loaded. On Android the preloaded flavor is
        // replaced with one read from the environment.
        if (!SDK.isAndroid()) {
            loadLibrary(settings.getDependencyPath());
        }

        if (SDK.isAndroid()) {
            loadFlavor();
        }
        Log.d("Starting SDK internals");
    }

    /*
     * loads the native library from the given path; with an empty path it tries System.loadLibrary
     * first and falls back to the working directory
     */
    private static void loadLibrary(String path) {
        if (libraryLoaded) {
            return;
        }

        String separator = isWindows() ? "\\" : "/";
        String extension = isWindows() ? ".dll" : isOSX() ? ".dylib" : ".so";
        // An empty path tries the system library path first and falls back to the working
        // directory.
        if (path.isEmpty()) {
            try {
                System.loadLibrary("axmobility");
                libraryLoaded = true;
                return;
            } catch (Exception | UnsatisfiedLinkError e) {
                path = System.getProperty("user.dir");
            }
        }

        // For example, a path of "/opt/ax" on Linux loads "/opt/ax/libaxmobility.so". If the load
        // throws, libraryLoaded stays false.
        System.load(path + separator + "libaxmobility" + extension);
        libraryLoaded = true;
    }

    /**
     * Get the proper API flavor for the current TorroFen release.
     * Load it from getEnv() or, if unavailable, from the jar manifest
     */
    private static void loadFlavor() {
        String f;
        try {
            // The environment value wins. A null value or an AxException falls back to the
            // manifest flavor.
            f = (String) TorroFen.getEnv("__api_flavor__");
            if (f == null) {
                f = loadFlavorFromManifest();
            }
        } catch (AxException e) {
            f = loadFlavorFromManifest();
        }
        setFlavor(f);
    }

    private static void setFlavor(String flavor) {
        SDK.flavor = flavor;
    }

    static boolean isLibraryLoaded() {
        return libraryLoaded;
    }


    static String getFlavor() {
        return SDK.flavor;
    }

    static String getFlavorVersion() {
        // The manifest's FLAVOR_VERSION, else this fixed string, is written as WrapperVersion and
        // appended to SoftwareVersion.
        return manifestFlavorVersion != null ? manifestFlavorVersion : "1.3.0-rc1";
    }

}
