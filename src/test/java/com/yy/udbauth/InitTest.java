/*
 * Checks the SDK lifecycle starting from an uninitialized state. Calls made before init are
 * refused, either with false or with a RuntimeException. After that, init succeeds, and the device
 * data reflects the first init's arguments.
 */
package com.yy.udbauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.athena.util.RuntimeInfo;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void callsBeforeInitAreRefusedThenInitHandsTheDeviceJsonToTheNativeSide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UdbAuthSDKProxy proxy = new UdbAuthSDKProxy();
        assertFalse(AuthSDK.initOK());
        assertFalse(AuthSDK.setHeaderExtend(Collections.singletonMap("h", "v")));
        assertFalse(AuthSDK.setDeviceInfoExtend(Collections.singletonMap("d", "v")));
        assertFalse(AuthSDK.sendAntiReportReq());
        // These two setters throw rather than returning false before init.
        assertThrows(RuntimeException.class, () -> AuthSDK.setAntiSectionEnable(true));
        assertThrows(RuntimeException.class, () -> AuthSDK.setLogCallback(log -> { }));
        assertFalse(proxy.sendRequestToAuth("{}".getBytes()));
        assertFalse(proxy.handleResponseByAuth("{}".getBytes()));

        assertTrue(AuthSDK.init(app, "5060", "key-1", "0", false));
        assertTrue(AuthSDK.initOK());
        // A second init still returns true, but the device JSON below keeps the first call's appid
        // and key.
        assertTrue(AuthSDK.init(app, "other", "other", "1", true));
        JSONObject info = new JSONObject(new String(Base64.decode(AuthSDK.getDeviceData(), Base64.DEFAULT)));
        assertEquals("5060", info.getString("appid"));
        assertEquals("key-1", info.getString("appkey"));
        assertEquals(AUtils.getDeviceId(app), info.getString("deviceid"));
        assertEquals("0", info.getString("terminaltype"));
        // uid is "0" in this state.
        assertEquals("0", info.getString("uid"));

        List<String> logs = new ArrayList<String>();
        AuthSDK.setLogCallback(logs::add);
        // initKlog must set RuntimeInfo's package name and main-process flag, and write exactly
        // one line through the callback set just before it.
        AuthSDK.initKlog(app);
        assertEquals(app.getPackageName(), RuntimeInfo.sPackageName);
        assertTrue(RuntimeInfo.sIsMainProcess);
        assertEquals(List.of("UDBAuthKLog is ready"), logs);
    }
}
