package com.cydalor.torrofen.tr143;

import java.util.Properties;

/**
 * A TR-143 diagnostic as the core layer reports it: the diagnostic's object path and its result
 * values, keyed by parameter name (empty until the diagnostic has completed).
 */
public class TR143Diagnostic {
    private final String objectPath;
    private final Properties results;

    public TR143Diagnostic(String objectPath, Properties results) {
        this.objectPath = objectPath;
        this.results = results;
    }

    public String getObjectPath() {
        return objectPath;
    }

    public Properties getResults() {
        return results;
    }
}
