/*
 * Forwards counts and return codes to the Hiido statistics SDK under one fixed scode. Each report
 * is tagged with a URI built from the app name, the key and the current A/B run-code state, so the
 * same key is reported separately for each run-code state.
 */
package com.yy.udbauth.monitor;

import android.content.Context;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.hiidostatis.defs.StatisAPI;
import com.yy.udbauth.Global;

public class HiidoManager {
    private static final int SCODE = 50404;
    private StatisAPI mStatisAPI;
    private static HiidoManager mIns = new HiidoManager();

    private HiidoManager() {

    }

    public static HiidoManager getInstance() {
        return mIns;
    }

    public void initHiido(Context context, String appkey, String yyid, long uid) {
    }

    private String getUri(String key) {
        // For example, app name "app", key "login" and state RunCode_On give
        // "app/login/RunCode_On".
        return Global.getAppName() + '/' + key + '/' + ABTestManager.getInstance().getState();
    }

    public void reportCount(String key, int count) {
        // The key serves twice: once inside the URI and again as the reported item name.
        HiidoSDK.instance().reportCount(SCODE, getUri(key), key, count);
    }

    public void reportReturnCode(String key, long timeConsumption, String resCode) {
        HiidoSDK.instance().reportReturnCode(SCODE, getUri(key), timeConsumption, resCode);
    }
}
