package tv.athena.klog.api;

/**
 * Stand-in for the maker's tv.athena log service interface.
 */
public interface ILogService {
    ILogConfig config();

    interface ILogConfig {
        ILogConfig logLevel(int level);

        void apply();
    }
}
