package tv.athena.klog.api;

import android.util.Log;

/**
 * Stand-in for the maker's tv.athena log service: config().logLevel(l).apply() sets the level in
 * force, which it reports to the Android log.
 */
public final class LogService implements ILogService {
    private volatile int mLevel = LogLevel.INSTANCE.getLEVEL_INFO();

    @Override
    public ILogConfig config() {
        return new ILogConfig() {
            private int mPending = mLevel;

            @Override
            public ILogConfig logLevel(int level) {
                mPending = level;
                return this;
            }

            @Override
            public void apply() {
                mLevel = mPending;
                Log.i("KLog", "log level " + mLevel);
            }
        };
    }
}
