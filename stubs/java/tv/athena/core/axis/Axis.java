package tv.athena.core.axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.athena.klog.api.ILogService;
import tv.athena.klog.api.LogService;

/**
 * Stand-in for the maker's tv.athena framework: Axis, its service registry (a Kotlin object seen
 * from Java through Companion). The log service is registered from the start.
 */
public final class Axis {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private final Map<Class<?>, Object> mServices = new ConcurrentHashMap<Class<?>, Object>();

        private Companion() {
            mServices.put(ILogService.class, new LogService());
        }

        public <T> T getService(Class<T> clazz) {
            return clazz.cast(mServices.get(clazz));
        }
    }
}
