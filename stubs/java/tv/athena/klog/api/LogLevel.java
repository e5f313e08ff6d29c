package tv.athena.klog.api;

/**
 * Stand-in for the maker's tv.athena log levels (a Kotlin object), on Android's numbering.
 */
public final class LogLevel {
    public static final LogLevel INSTANCE = new LogLevel();

    public int getLEVEL_INFO() {
        return android.util.Log.INFO;
    }
}
