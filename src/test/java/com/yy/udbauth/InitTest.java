package com.yy.udbauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.athena.util.RuntimeInfo;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initHandsTheDeviceJsonToTheNativeSide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AuthSDK.init(app, "5060", "key-1", "0", false));
        assertTrue(AuthSDK.initOK());
        JSONObject info = new JSONObject(new String(Base64.decode(AuthSDK.getDeviceData(), Base64.DEFAULT)));
        assertEquals("5060", info.getString("appid"));
        assertEquals("key-1", info.getString("appkey"));
        assertEquals(AUtils.getDeviceId(app), info.getString("deviceid"));
        assertEquals("0", info.getString("terminaltype"));
        assertEquals("0", info.getString("uid"));
        System.out.println(info);
        AuthSDK.initKlog(app);
        System.out.println(RuntimeInfo.sPackageName + " " + RuntimeInfo.sProcessName + " " + RuntimeInfo.sIsMainProcess);
    }
}
