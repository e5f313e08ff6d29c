/*
 * Robolectric tests that feed JSON through AuthSDK.toAuthEvent and AuthRequest marshalling and
 * check the fields that come out. They also cover context generation and password hashing.
 */
package com.yy.udbauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void loginEventIsReadWithItsNextVerifies() {
        // The second verify entry has no data field, so the absent-field path is exercised
        // alongside a full one.
        AuthEvent.AuthBaseEvent base = AuthSDK.toAuthEvent(("{\"login_res\":{\"context\":\"c1\",\"uiAction\":2,"
                + "\"nextVerifies\":[{\"strategy\":16,\"dataType\":5,\"data\":\"YWJj\"},{\"strategy\":8,\"dataType\":4}]}}").getBytes());
        AuthEvent.LoginEvent event = (AuthEvent.LoginEvent) base;
        assertEquals("login_res", event.name);
        assertEquals("c1", event.context);
        assertEquals(2, event.uiAction);
        assertFalse(event.isTimeout);
        assertEquals(2, event.nextVerifies.size());
        assertEquals(16, event.nextVerifies.get(0).strategy);
        assertEquals(5, event.nextVerifies.get(0).dataType);
        // data is kept exactly as given, with no decoding.
        assertEquals("YWJj", event.nextVerifies.get(0).data);
        assertEquals(8, event.nextVerifies.get(1).strategy);

        // An unknown event name yields the base class; text that is not JSON yields null.
        assertEquals(AuthEvent.AuthBaseEvent.class, AuthSDK.toAuthEvent("{\"logout_res\":{}}".getBytes()).getClass());
        assertNull(AuthSDK.toAuthEvent("not json".getBytes()));
    }

    @Test
    public void timeoutFollowsTheTimeoutMode() {
        byte[] timeout = "{\"timeout_res\":{\"context\":\"c2\",\"event\":\"login_res\"}}".getBytes();
        // The mode is a global static, so each half sets it explicitly. The test leaves the mode
        // at Merge.
        AuthSDK.setTimeoutMode(AuthSDK.Mode.Separate);
        AuthEvent.TimeoutEvent separate = (AuthEvent.TimeoutEvent) AuthSDK.toAuthEvent(timeout);
        assertEquals("login_res", separate.eventName);
        assertEquals("c2", separate.context);

        AuthSDK.setTimeoutMode(AuthSDK.Mode.Merge);
        // In Merge mode the same payload comes back as a LoginEvent named login_res.
        AuthEvent.LoginEvent merged = (AuthEvent.LoginEvent) AuthSDK.toAuthEvent(timeout);
        assertTrue(merged.isTimeout);
        assertEquals("c2", merged.context);
        assertEquals("login_res", merged.name);
    }

    @Test
    public void requestsMarshallToTheKeysTheirReadersUse() throws Exception {
        // Marshalled bytes are parsed back, and the fields are joined with '|' so one assertion
        // covers all five.
        JSONObject pwd = new JSONObject(new String(new AuthRequest.LoginReq("u", "p", 16, "t", "c").marshall()))
                .getJSONObject("pwd_login");
        assertEquals("u|p|16|t|c", pwd.getString("user") + "|" + pwd.getString("password") + "|"
                + pwd.getInt("strategy") + "|" + pwd.getString("token") + "|" + pwd.getString("context"));
        JSONObject credit = new JSONObject(new String(new AuthRequest.CreditLoginReq("9", "cr", 0, "", "c").marshall()))
                .getJSONObject("credit_login");
        // An empty token survives as "" rather than being dropped.
        assertEquals("9|cr|0||c", credit.getString("uid") + "|" + credit.getString("credit") + "|"
                + credit.getInt("strategy") + "|" + credit.getString("token") + "|" + credit.getString("context"));
    }

    @Test
    public void contextsAreUniqueAndPasswordsHashed() {
        Global.setAppId("5060");
        String first = AuthSDK.generateContext();
        assertTrue(first.startsWith("5060"));
        // Two successive contexts must differ.
        assertNotEquals(first, AuthSDK.generateContext());
        // Expected value is the lowercase 40-character SHA-1 digest of abc.
        assertEquals("a9d6c8324dd7c13bf798e82164c14c0bfe27f39f", AuthSDK.getPasswdSha1("abc"));
    }
}
