package standin.core;

/**
 * Stand-in for the core's log: one line on System.out per message.
 */
final class Log {
    private Log() {
    }

    /**
     * @param level e.g. "info"
     * @param message e.g. "Session ended: OK", printed as "[info] Session ended: OK"
     */
    static void print(String level, String message) {
        System.out.println("[" + level + "] " + message);
    }

    /**
     * Printed as "[debug] tag: message".
     */
    static void session(String level, String tag, String message) {
        System.out.println("[" + level + "] " + tag + ": " + message);
    }

    static void info(String message) {
        print("info", message);
    }

    static void error(String message) {
        print("error", message);
    }
}
