/*
 * Instance wrapper that initializes AuthSDK with fixed defaults and then forwards request,
 * response, network and session calls to AuthJNI. Each forwarding method first checks
 * AuthJNI.instance().initSuccess(), so calls made before initialization are skipped quietly or
 * return false.
 */
package com.yy.udbauth;

import android.content.Context;
import android.util.Log;

public class UdbAuthSDKProxy{
    
    public enum AuthNetState {
        UDBAUTH_NETSTATUS_UNKNOW,
        UDBAUTH_NETSTATUS_CLOSE,
        UDBAUTH_NETSTATUS_CONNECTING,
        UDBAUTH_NETSTATUS_READY,
        UDBAUTH_NETSTATUS_RECONNECTING,
        UDBAUTH_NETSTATUS_ERROR
    };
    
    public boolean init(Context context, String pkgAppid, String appKey) {
        // Uses terminalType "0", anonymous login off and uid "0", with no extension maps.
        boolean result = AuthSDK.init(context, pkgAppid, appKey, "0", false, "0");
        if(result) {
            // The AuthSDK result is overwritten by the native library init, so true here means
            // both steps succeeded.
            result = AuthJNI.instance().initLibrary(1, 1, "".getBytes());
            // Safe to call only here because AuthSDK.init has just returned true; the callback
            // writes each line to logcat at error level.
            AuthSDK.setLogCallback(new IUdbLogCallback() {
                @Override
                public void onUdbLogCallback(String log) {
                    Log.e("udb", log);
                }
            });
        }
        return result;
    }
    
    public void setIUdbAuthCallback(IUdbAuthCallback authCallback) {
        AuthJNI.instance().setIUdbAuthCallback(authCallback);
    }
       
    public IUdbAuthCallback getIUdbAuthCallback() {
        return AuthJNI.instance().getIUdbAuthCallback();
    }
    
    /**
     * false means native init had not succeeded or the native call threw; true only says the data
     * was handed over.
     */
    public boolean sendRequestToAuth(byte[] data) {
        try{
            if(!AuthJNI.instance().initSuccess())
                return false;
            AuthJNI.sendRequest(data);
            return true;
        } catch(Throwable e) {
            e.printStackTrace();
            return false;
        }
    }       
    
    public boolean handleResponseByAuth(byte[] data) {
        try {
            if(!AuthJNI.instance().initSuccess())
                return false;
            AuthJNI.handleResponse(data);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } 
    }
    
    /**
     * Before native init succeeds the status is dropped silently, and thrown errors are only
     * printed.
     */
    public void setNetStatus(int status) {
        try{
            if(AuthJNI.instance().initSuccess())
                AuthJNI.setNetStatus(status);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
    
    public void syncServerTime(int serverTime) {
        try{
            if(AuthJNI.instance().initSuccess())
                AuthJNI.syncServerTime(serverTime);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
    
    public void reAuth() {
        try{
            if(AuthJNI.instance().initSuccess())
                AuthJNI.reAuth();
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
    
    public void logout() {
        try{
            if(AuthJNI.instance().initSuccess())
                AuthJNI.logout();
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

}
