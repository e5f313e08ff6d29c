package com.yy.hiidostatis.api;

import android.util.Log;

/**
 * Stand-in for the Hiido analytics SDK: it sends nothing and writes each report to the Android log
 * under the tag "HiidoSDK".
 */
public class HiidoSDK {
    private static final HiidoSDK sInstance = new HiidoSDK();

    public static HiidoSDK instance() {
        return sInstance;
    }

    public void reportCount(int scode, String uri, String countName, long count) {
        Log.i("HiidoSDK", "reportCount scode=" + scode + " uri=" + uri + " name=" + countName + " count=" + count);
    }

    public void reportReturnCode(int scode, String uri, long timeConsumption, String code) {
        Log.i("HiidoSDK", "reportReturnCode scode=" + scode + " uri=" + uri + " time=" + timeConsumption + " code=" + code);
    }
}
