package tv.athena.util;

import android.app.Application;

/**
 * Stand-in for the maker's tv.athena ProcessorUtils (a Kotlin object): this process's name as
 * Android reports it.
 */
public final class ProcessorUtils {
    public static final ProcessorUtils INSTANCE = new ProcessorUtils();

    public String getMyProcessName() {
        return Application.getProcessName();
    }
}
