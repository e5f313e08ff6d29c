/*
 * Runs a host app's usual calls and prints each result instead of asserting. It initialises the
 * proxy, then registers the auth callback before sending a login. The callback must be in place
 * because requests leave through onSendToServer and answers return through onAuthRes. The login
 * carries a context from generateContext. The answer fed back with handleResponseByAuth carries
 * the same context, and toAuthEvent turns the returned bytes into an event holding it.
 */
package example;

import android.app.Application;

import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.AuthRequest;
import com.yy.udbauth.AuthSDK;
import com.yy.udbauth.IUdbAuthCallback;
import com.yy.udbauth.UdbAuthSDKProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: a host app's usual calls, run on Robolectric's Android. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();

        UdbAuthSDKProxy proxy = new UdbAuthSDKProxy();
        System.out.println("init: " + proxy.init(app, "5060", "my-app-key"));
        AuthSDK.setLogCallback(log -> System.out.println("log: " + log));

        System.out.println("token: " + AuthSDK.getToken("{\"appid\":\"5060\"}"));
        System.out.println("password sha1: " + AuthSDK.getPasswdSha1("secret"));

        proxy.setIUdbAuthCallback(new IUdbAuthCallback() {
            @Override
            public void onSendToServer(byte[] data) {
                System.out.println("to the auth server: " + new String(data));
            }

            @Override
            public void onAuthRes(byte[] data) {
                // Parses the raw answer bytes into an event whose context matches the request's.
                AuthEvent.AuthBaseEvent event = AuthSDK.toAuthEvent(data);
                System.out.println("result: " + event.name + " for " + event.context);
            }
        });
        // The same context string goes into the request and into the answer at 399.
        String context = AuthSDK.generateContext();
        proxy.sendRequestToAuth(new AuthRequest.LoginReq("alice", AuthSDK.getPasswdSha1("secret"), 0, "", context).marshall());
        // the app's channel brings the server's answer back
        proxy.handleResponseByAuth(("{\"login_res\":{\"context\":\"" + context + "\",\"uiAction\":0}}").getBytes());
    }
}
