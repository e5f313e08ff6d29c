/*
 * Runs the slide verification flow through UdbAuthSDKProxy. Each test sends a password login and
 * feeds back a login_res whose nextVerifies asks for verification. With the verify view enabled,
 * the SDK starts WebAuthActivity instead of handing the response to the app. A page result then
 * makes the SDK send a second login through onSendToServer. Callback events are recorded as
 * strings in three lists, so each test checks the exact order of what reached the app.
 */
package com.yy.udbauth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.yy.udbauth.AuthRequest;
import com.yy.udbauth.AuthSDK;
import com.yy.udbauth.UiManager;
import com.yy.udbauth.IUdbAuthCallback;
import com.yy.udbauth.IUdbVerifyCallback;
import com.yy.udbauth.UdbAuthSDKProxy;
import com.yy.udbauthsdk.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The slide verification flow, run as an app runs it through UdbAuthSDKProxy. */
@RunWith(RobolectricTestRunner.class)
public class VerifyFlowTest {
    /**
     * Verify callback events in arrival order, as "start t", "result t r", "cancel t" or "error t
     * code".
     */
    private final List<String> verify = new ArrayList<String>();
    /**
     * Each payload passed to onSendToServer. The last one is the re-login built from the verify
     * result.
     */
    private final List<String> sent = new ArrayList<String>();
    /**
     * Payloads passed to onAuthRes. These stay empty while the verify view consumes the response.
     */
    private final List<String> results = new ArrayList<String>();
    private final UdbAuthSDKProxy proxy = new UdbAuthSDKProxy();
    private Application app;

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        assertTrue(proxy.init(app, "5060", "key-1"));
        // init ran once in this JVM, with the first test's application; Robolectric gives each test a new one
        UiManager.getInstance().init(app);
        proxy.setIUdbAuthCallback(new IUdbAuthCallback() {
            @Override
            public void onSendToServer(byte[] data) {
                sent.add(new String(data));
            }

            @Override
            public void onAuthRes(byte[] data) {
                results.add(new String(data));
            }
        });
        AuthSDK.setVerifyViewEnable(true, new IUdbVerifyCallback() {
            @Override
            public void onVerifyStart(int type, String reqJson) {
                verify.add("start " + type);
            }

            @Override
            public void onVerifyResult(int type, String result) {
                verify.add("result " + type + " " + result);
            }

            @Override
            public void onVerifyCancel(int type) {
                verify.add("cancel " + type);
            }

            @Override
            public void onError(int type, int rescode) {
                verify.add("error " + type + " " + rescode);
            }
        });
    }

    /** logs in with a password and answers with a slide verification of the given data type */
    private String loginAnsweredWithVerify(int dataType, String data) {
        // The request's context "ctx" matches the context in the answer below, and "user"
        // reappears in the re-login.
        proxy.sendRequestToAuth(new AuthRequest.LoginReq("user", "sha", 0, "", "ctx").marshall());
        // uiAction 2 with strategy 16. The data is Base64 with NO_WRAP so it carries no line break
        // inside the JSON string. dataType 5 runs the data as script in the bundled page, and
        // dataType 4 loads it as a URL.
        String response = "{\"login_res\":{\"context\":\"ctx\",\"uiAction\":2,\"nextVerifies\":[{\"strategy\":16,\"dataType\":"
                + dataType + ",\"data\":\"" + Base64.encodeToString(data.getBytes(), Base64.NO_WRAP) + "\"}]}}";
        assertTrue(proxy.handleResponseByAuth(response.getBytes()));
        // Returned so a test can compare it with what reached onAuthRes.
        return response;
    }

    private ActivityController<WebAuthActivity> startedActivity() {
        // This pops the next started intent. It gives null when none was started, as at 350.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebAuthActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebAuthActivity.class, intent).setup();
    }

    private static ShadowWebView webView(WebAuthActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview_verify));
    }

    @Test
    public void jsVerifyRunsInTheAssetPageAndLogsInAgainWithTheToken() throws Exception {
        loginAnsweredWithVerify(5, "startSlide()");
        ActivityController<WebAuthActivity> controller = startedActivity();
        ShadowWebView web = webView(controller.get());
        // dataType 5 loads the page bundled in the assets.
        assertEquals("file:///android_asset/udb_web_validation.html", web.getLastLoadedUrl());
        // Opening the asset fails if the page is not packaged. It is closed at once.
        app.getAssets().open("udb_web_validation.html").close();
        // Robolectric loads no page, so the test calls onPageFinished itself. The client then
        // loads "javascript:" followed by the decoded data.
        web.getWebViewClient().onPageFinished(controller.get().findViewById(R.id.webview_verify), web.getLastLoadedUrl());
        assertEquals("javascript:startSlide()", web.getLastLoadedUrl());

        ((WebAuthActivity.WebBridge) web.getJavascriptInterface("WebBridge")).verifyToken("tok", true);
        assertEquals(List.of("start 5", "result 5 tok"), verify);
        // The re-login is a pwd_login carrying strategy 16 from nextVerifies, the page's token and
        // the first request's user.
        JSONObject relogin = new JSONObject(sent.get(sent.size() - 1)).getJSONObject("pwd_login");
        assertEquals(16, relogin.getInt("strategy"));
        assertEquals("tok", relogin.getString("token"));
        assertEquals("user", relogin.getString("user"));
        assertTrue(controller.get().isFinishing());
        // The verify response never reached the app's onAuthRes.
        assertTrue(results.isEmpty());
    }

    @Test
    public void urlVerifyLogsInWithTheCreditThePageGives() throws Exception {
        // dataType 4 loads the decoded data directly as the page URL.
        loginAnsweredWithVerify(4, "https://verify.example/bind");
        ActivityController<WebAuthActivity> controller = startedActivity();
        ShadowWebView web = webView(controller.get());
        assertEquals("https://verify.example/bind", web.getLastLoadedUrl());
        // links stay on the verify page's host, so no other site reaches the bridge
        WebView view = controller.get().findViewById(R.id.webview_verify);
        // A link to another host is not loaded: the last loaded URL stays on the verify page.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/page");
        assertEquals("https://verify.example/bind", web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(view, "https://verify.example/next");
        assertEquals("https://verify.example/next", web.getLastLoadedUrl());

        String json = "{\"yyuid\":\"42\",\"credit\":\"cr\"}";
        ((WebAuthActivity.WebBridge) web.getJavascriptInterface("AndroidJSInterfaceV2")).invoke("ui", "lgnBindMobileSuccess", json, "cb");
        assertEquals(List.of("start 4", "result 4 " + json), verify);
        // credit_login takes uid from the page's yyuid, credit from the page and context from the
        // first login_res.
        JSONObject relogin = new JSONObject(sent.get(sent.size() - 1)).getJSONObject("credit_login");
        assertEquals("42", relogin.getString("uid"));
        assertEquals("cr", relogin.getString("credit"));
        assertEquals("ctx", relogin.getString("context"));
    }

    @Test
    public void closingThePageCancels() {
        loginAnsweredWithVerify(5, "startSlide()");
        // Tearing the activity down with no result reports a cancel for the verify type.
        startedActivity().pause().stop().destroy();
        assertEquals(List.of("start 5", "cancel 5"), verify);
    }

    @Test
    public void aPageResultWithoutUidIsAnError() {
        loginAnsweredWithVerify(4, "https://verify.example/bind");
        ((WebAuthActivity.WebBridge) webView(startedActivity().get()).getJavascriptInterface("AndroidJSInterfaceV2"))
                .invoke("ui", "lgnBindMobileSuccess", "{\"credit\":\"cr\"}", "cb");
        // The raw result is still reported, then error 1001 because yyuid is absent.
        assertEquals(List.of("start 4", "result 4 {\"credit\":\"cr\"}", "error 4 1001"), verify);
    }

    @Test
    public void withVerificationOffTheResponseGoesToTheApp() {
        // With the view off and no callback, the response goes to onAuthRes unchanged and no
        // activity starts.
        AuthSDK.setVerifyViewEnable(false, null);
        String response = loginAnsweredWithVerify(5, "startSlide()");
        assertEquals(List.of(response), results);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
