/*
 * Holds the one AuthJNI object that the native side calls back into, plus the native entry points.
 * The callbacks are volatile fields, so a value set on one thread is seen by whichever thread the
 * native side calls back on. Each callback method reads its field once and forwards the call only
 * when the value is non-null, so a callback that is cleared or never set drops the data silently.
 */
package com.yy.udbauth;

import com.yy.udbauth.ui.IUdbResCallback;

/**
 * 与native库udbauth的接口。静态方法都是native调用；实例方法保存Java侧的回调，
 * native侧通过onLogOutput、onSendToServer、onAuthRes、onLoginRes回到Java。
 */
public class AuthJNI {
    private static final String LIB_NAME = "udbauth";

    // Any native method may run as soon as this class is used (ABTestManager's constructor calls
    // setAntiSectionEnable), so the library is loaded with the class.
    static {
        System.loadLibrary(LIB_NAME);
    }

    /**
     * Static initializers run in source order, so this object is created only after the static
     * block has loaded the library.
     */
    private static final AuthJNI sInstance = new AuthJNI();

    /**
     * When this is null, log lines, including native ones, are discarded.
     */
    private volatile IUdbLogCallback mLogCallback;
    private volatile IUdbAuthCallback mAuthCallback;
    /**
     * Read only by onLoginRes. While it is null, onLoginRes returns false for every reply.
     */
    private volatile IUdbResCallback mLoginResCallback;

    /**
     * Always returns the same object created at class initialization.
     */
    public static AuthJNI instance() {
        return sInstance;
    }

    /** 加载库；再次调用不会重复加载 */
    public void loadLibrary() {
        System.loadLibrary(LIB_NAME);
    }

    public void setUdbLogCallback(IUdbLogCallback callback) {
        mLogCallback = callback;
    }

    public void setIUdbAuthCallback(IUdbAuthCallback callback) {
        mAuthCallback = callback;
    }

    public IUdbAuthCallback getIUdbAuthCallback() {
        return mAuthCallback;
    }

    public void setLoginResCallback(IUdbResCallback callback) {
        mLoginResCallback = callback;
    }

    /** 日志输出，Java侧与native侧的日志都经过这里 */
    public void onLogOutput(byte[] log) {
        // Read into a local once, so a concurrent set to null between the check and the call
        // cannot throw.
        IUdbLogCallback callback = mLogCallback;
        if (callback != null) {
            // Bytes are decoded with the platform default charset.
            callback.onUdbLogCallback(new String(log));
        }
    }

    /** native侧: 需要发往验证服务器的数据 */
    void onSendToServer(byte[] data) {
        // Same single read as onLogOutput. With no auth callback the request data is dropped.
        IUdbAuthCallback callback = mAuthCallback;
        if (callback != null) {
            callback.onSendToServer(data);
        }
    }

    /** native侧: 给app的结果 */
    void onAuthRes(byte[] data) {
        // With no auth callback the result is dropped.
        IUdbAuthCallback callback = mAuthCallback;
        if (callback != null) {
            callback.onAuthRes(data);
        }
    }

    /** native侧: 登录回包先交给这里，返回true表示已处理，不再回调onAuthRes */
    boolean onLoginRes(int type, byte[] reqData, byte[] data) {
        IUdbResCallback callback = mLoginResCallback;
        // Short-circuits to false without any call when no login callback is set.
        return callback != null && callback.onLoginResCallback(type, reqData, data);
    }

    /**
     * loadlib through initSuccess are instance natives invoked on this object. Every native
     * declared after initSuccess is static.
     */
    public native boolean loadlib();

    public native void initWatcher();

    public native boolean initLibrary(int netType, int platform, byte[] extra);

    public native boolean initSuccess();

    public static native boolean setUdbInfo(byte[] info);

    public static native boolean setDeviceInfoExtend(byte[] extend);

    public static native boolean setHeaderExtend(byte[] extend);

    public static native void setCarrierType(int carrierType);

    public static native void setAntiSectionEnable(boolean enable);

    public static native void setNetStatus(int status);

    public static native void syncServerTime(int serverTime);

    public static native void sendRequest(byte[] data);

    public static native void handleResponse(byte[] data);

    public static native void reAuth();

    public static native void logout();

    public static native byte[] getDeviceData();

    public static native byte[] decodeQRLoginData(byte[] packet);

    public static native byte[] getCredit(byte[] uid);

    public static native void clearCredit(byte[] uid);

    public static native byte[] getToken(byte[] appid, int encodeType);

    public static native byte[] getToken2(byte[] appid, int encodeType, byte[] additionParams);

    public static native byte[] getTokenByPassport(byte[] params, byte[] pswkey, int encodeType);

    public static native byte[] getWebToken();

    public static native byte[] getTicket();

    public static native byte[] getOTP(byte[] appid);

    public static native byte[] getOTPByUid(byte[] appid, byte[] uid);

    public static native byte[] getYYCookies();

    public static native void insertVerifyAppid(byte[] appid);

    public static native byte[] getSerNameApp(byte[] uri);

    public static native void sendAntiReportReq();
}
