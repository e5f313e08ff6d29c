/*
 * Robolectric tests that drive AuthSDK, AuthJNI, UdbAuthSDKProxy and the monitor managers through
 * native calls. Results are judged mostly by the lines those calls write to the log callback. Each
 * test starts from init with appid 5060 and a callback that appends to logs, so logged() can check
 * that a given line was written. Proxy tests also collect what the auth callback receives in sent
 * and results.
 */
package com.yy.udbauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.yy.udbauth.deviceidentifiertest.VirtualDevice;
import com.yy.udbauth.monitor.ABTestManager;
import com.yy.udbauth.monitor.HiidoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeCallsTest {
    /**
     * A synchronized list, so appends from the log callback and reads by logged() share one lock.
     */
    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> sent = new ArrayList<String>();
    private final List<String> results = new ArrayList<String>();
    private Application app;

    @Before
    public void init() {
        // Runs before every test, so each one starts with the SDK initialized and the log callback
        // in place.
        app = RuntimeEnvironment.getApplication();
        assertTrue(AuthSDK.init(app, "5060", "key-1", "0", false));
        AuthSDK.setLogCallback(logs::add);
    }

    /**
     * Matches a whole line exactly, not a substring.
     */
    private boolean logged(String line) {
        return logs.contains(line);
    }

    @Test
    public void logLinesFromJavaAndNativeReachTheCallback() {
        AuthSDK.authLog("hello");
        AuthJNI.setNetStatus(3);
        // Lines from the Java side (authLog) and the native side (setNetStatus) both arrive with
        // the UDBAuth prefix.
        assertTrue(logged("UDBAuthhello"));
        assertTrue(logged("UDBAuthsetNetStatus:3"));
    }

    @Test
    public void settersKeepTheirValuesNatively() {
        assertTrue(AuthSDK.setDeviceInfoExtend(Collections.singletonMap("brand", "x")));
        assertTrue(AuthSDK.setHeaderExtend(Collections.singletonMap("h", "v")));
        // A null map is refused with false.
        assertFalse(AuthSDK.setHeaderExtend(null));
        // The extend map is logged as compact JSON.
        assertTrue(logged("UDBAuthsetDeviceInfoExtend:{\"brand\":\"x\"}"));

        AuthSDK.setAntiSectionEnable(false);
        // Disabling puts the ABTest state at A, and the report then carries anti=0.
        assertEquals(ABTestManager.KEY_RUNCODE_A, ABTestManager.getInstance().getState());
        assertTrue(AuthSDK.sendAntiReportReq());
        assertTrue(logged("UDBAuthsendAntiReportReq:anti=0"));
        AuthSDK.setAntiSectionEnable(true);
        assertTrue(AuthSDK.sendAntiReportReq());
        assertTrue(logged("UDBAuthsendAntiReportReq:anti=1"));
        AuthSDK.setAntiSectionEnable(false);
        // After loadABTest the state is B, and the report carries anti=1 even though the section
        // was disabled last.
        ABTestManager.getInstance().loadABTest();
        assertEquals(ABTestManager.KEY_RUNCODE_B, ABTestManager.getInstance().getState());
        assertTrue(AuthSDK.sendAntiReportReq());
        // Checks the last line because the earlier anti=1 line would also satisfy logged().
        assertEquals("UDBAuthsendAntiReportReq:anti=1", logs.get(logs.size() - 1));

        AuthSDK.insertVerifyAppid("game");
        // The new appid is appended after yyim, which is already in the list.
        assertTrue(logged("UDBAuthinsertVerifyAppid:yyim,game"));
        // Expected: the first path segment, the host after "://", and null for an empty uri.
        assertEquals("udb", AuthSDK.getSrvNameByUri("udb/login"));
        assertEquals("lg", AuthSDK.getSrvNameByUri("yy://lg/token"));
        assertNull(AuthSDK.getSrvNameByUri(""));
    }

    @Test
    public void deviceDataAndQrLogin() throws Exception {
        String data = AuthSDK.getDeviceData();
        // getDeviceData is Base64 of a JSON object whose deviceid and deviceinfo match
        // VirtualDevice.
        JSONObject info = new JSONObject(new String(Base64.decode(data, Base64.DEFAULT)));
        assertEquals(VirtualDevice.getDeviceID(app), info.getString("deviceid"));
        assertEquals(VirtualDevice.getDeviceInfo(app), info.getString("deviceinfo"));
        // The device data is appended unescaped as devmsg, with the null second argument
        // contributing nothing.
        assertEquals("https://qrlogin.example/open/qrcode/init.do?encryptType=1&appid=5060&cbkType=2&devmsg=" + data,
                AuthSDK.getQRLoginURL("5060", null, "2", true));

        // A Base64 round trip returns the original text; invalid or null input gives null.
        assertEquals("{\"qr\":1}", AuthSDK.decodeQRLoginData(Base64.encodeToString("{\"qr\":1}".getBytes(), Base64.NO_WRAP)));
        assertNull(AuthSDK.decodeQRLoginData("not base64!"));
        assertNull(AuthSDK.decodeQRLoginData(null));
    }

    @Test
    public void creditsTokensAndTicketsComeFromTheirInputs() {
        String credit = AuthSDK.getCredit("{\"uid\":1}");
        assertNotNull(credit);
        assertNotEquals(credit, AuthSDK.getCredit("{\"uid\":2}"));
        AuthSDK.clearCredit("{\"uid\":1}");
        // clearCredit removes only the credit for the given uid; uid 2's credit remains.
        assertNull(AuthSDK.getCredit("{\"uid\":1}"));
        assertNotNull(AuthSDK.getCredit("{\"uid\":2}"));

        String token = AuthSDK.getToken("{\"appid\":\"a\"}");
        // The string token is 16 characters. The byte form is 8 bytes and equals getToken with
        // encode type 0.
        assertEquals(16, token.length());
        assertNotEquals(token, AuthSDK.getToken("{\"appid\":\"b\"}"));
        assertEquals(8, AuthSDK.getTokenB("{\"appid\":\"a\"}").length);
        assertArrayEquals(AuthSDK.getTokenB("{\"appid\":\"a\"}"), AuthSDK.getToken("{\"appid\":\"a\"}", 0));
        assertNotEquals(AuthSDK.getToken2("a", "x"), AuthSDK.getToken2("a", "y"));
        assertEquals(8, AuthSDK.getTokenB2("a", "x").length);
        assertNotEquals(AuthSDK.getTokenByPassport("p", "k1"), AuthSDK.getTokenByPassport("p", "k2"));
        assertEquals(8, AuthSDK.getTokenByPassportB("p", "k1").length);
        // A null input gives null.
        assertNull(AuthSDK.getToken(null));

        assertNotEquals(AuthSDK.getWebToken(), AuthSDK.getTicket());
        assertNotEquals(AuthSDK.getOTP("a"), AuthSDK.getOTP("b"));
        assertNotEquals(AuthSDK.getOTP("a"), AuthSDK.getOTP("a", "7"));
        String otp = AuthSDK.getOTP("a");
        // syncServerTime through the proxy must change the OTP for the same appid.
        new UdbAuthSDKProxy().syncServerTime(1700000000);
        assertNotEquals(otp, AuthSDK.getOTP("a"));
        assertTrue(new String(AuthSDK.getYYCookies()).startsWith("udb_c="));
    }

    @Test
    public void proxySendsRequestsAndHandsBackResponses() {
        UdbAuthSDKProxy proxy = new UdbAuthSDKProxy();
        assertTrue(proxy.init(app, "5060", "key-1"));
        // proxy.init installs its own log callback, so the test's collector is set again.
        AuthSDK.setLogCallback(logs::add); // init set its own
        IUdbAuthCallback callback = new IUdbAuthCallback() {
            @Override
            public void onSendToServer(byte[] data) {
                sent.add(new String(data));
            }

            @Override
            public void onAuthRes(byte[] data) {
                results.add(new String(data));
            }
        };
        proxy.setIUdbAuthCallback(callback);
        assertEquals(callback, proxy.getIUdbAuthCallback());

        assertTrue(proxy.sendRequestToAuth("{\"req\":1}".getBytes()));
        assertTrue(proxy.handleResponseByAuth("{\"res\":1}".getBytes()));
        proxy.reAuth();
        // The request is forwarded once by sendRequestToAuth and again by reAuth, hence two equal
        // entries. The response comes back unchanged through onAuthRes.
        assertEquals(List.of("{\"req\":1}", "{\"req\":1}"), sent);
        assertEquals(List.of("{\"res\":1}"), results);

        proxy.logout();
        proxy.reAuth();
        // After logout, reAuth sends nothing, so the count stays at two.
        assertEquals(2, sent.size());
        // The enum's ordinal is passed; the expected log line shows it as 3.
        proxy.setNetStatus(UdbAuthSDKProxy.AuthNetState.UDBAUTH_NETSTATUS_READY.ordinal());
        assertTrue(logged("UDBAuthsetNetStatus:3"));
    }

    @Test
    public void connectivityChangePushesTheCarrierType() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper; idling it runs the receiver before the
        // assertion.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The expected value comes from AUtils.getCarrierType, so the test holds whatever carrier
        // the test environment reports.
        assertTrue(logged("UDBAuthsetCarrierType:" + AUtils.getCarrierType(app)));
    }

    @Test
    public void hiidoReportsCarryAppNameKeyAndState() {
        HiidoManager.getInstance().reportCount("login", 2);
        HiidoManager.getInstance().reportReturnCode("login", 30, "0");
        // Each report's uri is the app name, the report key and the current ABTest state joined by
        // '/'.
        String uri = "uri=" + Global.getAppName() + "/login/" + ABTestManager.getInstance().getState();
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("HiidoSDK");
        // Exactly two lines on the HiidoSDK tag, in call order: the count line first, then the
        // return-code line.
        assertEquals(2, items.size());
        assertTrue(items.get(0).msg, items.get(0).msg.contains(uri + " name=login count=2"));
        assertTrue(items.get(1).msg, items.get(1).msg.contains(uri + " time=30 code=0"));
    }
}
