/*
 * Turns a result payload into an event object. toAuthEvent takes the single top-level key as the
 * event name, newEvent picks the class, and the object's unmarshall reads its own fields from the
 * body under that key. Timeout payloads are redirected by the global useSeparateTimeoutEvent flag
 * before unmarshall runs. The same body then fills either a TimeoutEvent or the class of the event
 * that timed out.
 */
package com.yy.udbauth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 验证结果事件。一个事件是只有一个键的JSON，键名就是事件名，
 * 如 {"login_res":{"context":..,"uiAction":2,"nextVerifies":[..]}}；
 * 超时是 {"timeout_res":{"context":..,"event":"login_res"}}，event是它所代表的事件。
 */
public class AuthEvent {
    private static final String EVENT_LOGIN = "login_res";
    private static final String EVENT_TIMEOUT = "timeout_res";

    /**
     * Separate模式(true)下超时作为TimeoutEvent返回；Merge模式(false)下作为所代表的事件返回，
     * isTimeout为true。由AuthSDK.setTimeoutMode设置。
     */
    public static volatile boolean useSeparateTimeoutEvent = false;

    public static class AuthBaseEvent {
        public String name;
        public String context;
        public boolean isTimeout;

        void unmarshall(JSONObject body) throws JSONException {
            // optString gives "" rather than null when context is absent.
            context = body.optString("context");
        }
    }

    public static class NextVerify {
        public int strategy;
        public int dataType;
        /** Base64文本 */
        public String data;
    }

    public static class LoginEvent extends AuthBaseEvent {
        public int uiAction;
        public List<NextVerify> nextVerifies = new ArrayList<NextVerify>();

        @Override
        void unmarshall(JSONObject body) throws JSONException {
            super.unmarshall(body);
            uiAction = body.optInt("uiAction");
            JSONArray verifies = body.optJSONArray("nextVerifies");
            // The null check sits in the loop condition, so a missing array leaves the list empty.
            // A non-object entry makes getJSONObject throw, and toAuthEvent then returns null for
            // the whole event.
            for (int i = 0; verifies != null && i < verifies.length(); i++) {
                JSONObject item = verifies.getJSONObject(i);
                NextVerify verify = new NextVerify();
                verify.strategy = item.optInt("strategy");
                verify.dataType = item.optInt("dataType");
                verify.data = item.optString("data");
                nextVerifies.add(verify);
            }
        }
    }

    /** Separate模式下的超时事件，eventName是超时的请求所对应的事件 */
    public static class TimeoutEvent extends AuthBaseEvent {
        public String eventName;
    }

    private static AuthBaseEvent newEvent(String name) {
        // Only login_res has its own class. Any other name gets the base class, which carries only
        // name, context and isTimeout.
        return EVENT_LOGIN.equals(name) ? new LoginEvent() : new AuthBaseEvent();
    }

    /**
     * @return 解析失败返回null
     */
    public static AuthBaseEvent toAuthEvent(byte[] data) {
        try {
            // Decoded with the platform default charset. Null data throws here and leads to a null
            // result.
            JSONObject json = new JSONObject(new String(data));
            // Only the first key is read. An empty object throws NoSuchElementException, which the
            // catch turns into null.
            String name = json.keys().next();
            JSONObject body = json.getJSONObject(name);
            AuthBaseEvent event;
            if (EVENT_TIMEOUT.equals(name)) {
                // A timeout body without "event" throws JSONException, so the result is null.
                String of = body.getString("event");
                if (useSeparateTimeoutEvent) {
                    TimeoutEvent timeout = new TimeoutEvent();
                    timeout.eventName = of;
                    event = timeout;
                } else {
                    event = newEvent(of);
                    // In Merge mode the name is replaced: a timeout for login_res yields a
                    // LoginEvent whose name is login_res.
                    name = of;
                }
                // Set before unmarshall, which never touches isTimeout, so both modes report the
                // timeout.
                event.isTimeout = true;
            } else {
                event = newEvent(name);
            }
            // In Separate mode the name stays timeout_res and the represented event is only in
            // eventName.
            event.name = name;
            event.unmarshall(body);
            return event;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
