package standin.core;

/**
 * Stand-in for the core's last error: one code per thread, 0 for none, and its text (strerror).
 */
final class Errors {
    static final int NONE = 0;
    static final int NOT_STARTED = 1;
    static final int INVALID_ARGUMENT = 2;
    static final int NO_SUCH_PARAMETER = 3;
    static final int INVALID_HANDLE = 4;
    static final int NO_SUCH_INSTANCE = 5;
    static final int INVALID_SETTINGS = 6;
    static final int INTERRUPTED = 7;

    private static final ThreadLocal<Integer> last = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return NONE;
        }
    };

    private Errors() {
    }

    static void reset() {
        last.set(NONE);
    }

    static void set(int code) {
        last.set(code);
    }

    static int get() {
        return last.get();
    }

    static String text(int code) {
        switch (code) {
            case NONE:
                return "no error";
            case NOT_STARTED:
                return "core not started";
            case INVALID_ARGUMENT:
                return "invalid argument";
            case NO_SUCH_PARAMETER:
                return "no such parameter";
            case INVALID_HANDLE:
                return "invalid handle";
            case NO_SUCH_INSTANCE:
                return "no such instance";
            case INVALID_SETTINGS:
                return "invalid settings";
            case INTERRUPTED:
                return "interrupted";
            default:
                return "unknown error " + code;
        }
    }
}
