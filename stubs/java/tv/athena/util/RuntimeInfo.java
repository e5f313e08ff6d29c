package tv.athena.util;

import android.content.Context;

/**
 * Stand-in for the maker's tv.athena RuntimeInfo (a Kotlin object with static fields): what the app
 * tells about itself, set through chained calls.
 */
public final class RuntimeInfo {
    public static final RuntimeInfo INSTANCE = new RuntimeInfo();

    public static volatile Context sAppContext;
    public static volatile String sPackageName = "";
    public static volatile String sProcessName = "";
    public static volatile boolean sIsDebuggable;
    public static volatile boolean sIsMainProcess;

    public RuntimeInfo appContext(Context context) {
        sAppContext = context;
        return this;
    }

    public RuntimeInfo packageName(String packageName) {
        sPackageName = packageName;
        return this;
    }

    public RuntimeInfo processName(String processName) {
        sProcessName = processName;
        return this;
    }

    public RuntimeInfo isDebuggable(boolean debuggable) {
        sIsDebuggable = debuggable;
        return this;
    }

    public RuntimeInfo isMainProcess(boolean mainProcess) {
        sIsMainProcess = mainProcess;
        return this;
    }
}
