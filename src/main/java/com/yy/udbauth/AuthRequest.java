/*
 * Builds request payloads. Each subclass supplies a key name and its own fields.
 * AuthBaseReq.marshall adds the shared strategy, token and context, then wraps the object under
 * that key. For LoginReq("u","p",16,"t","c") the bytes decode to pwd_login mapped to an object
 * with user u, password p, strategy 16, token t and context c.
 */
package com.yy.udbauth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证请求。marshall()给出 {"pwd_login":{..}} 或 {"credit_login":{..}} 形式的JSON，
 * 经AuthJNI.sendRequest发出；UiManager按同样的键读回。
 */
public class AuthRequest {

    public static abstract class AuthBaseReq {
        public int strategy;
        public String token;
        public String context;

        AuthBaseReq(int strategy, String token, String context) {
            this.strategy = strategy;
            this.token = token;
            this.context = context;
        }

        protected abstract String name();

        /** 本请求特有的字段 */
        protected abstract JSONObject body() throws JSONException;

        public byte[] marshall() {
            try {
                // body() is built first, so a shared field overwrites any same-named key from the
                // subclass. An org.json put with a null value removes the key, so a null token or
                // context is absent rather than null.
                JSONObject body = body().put("strategy", strategy).put("token", token).put("context", context);
                // Encoded with the platform default charset.
                return new JSONObject().put(name(), body).toString().getBytes();
            } catch (JSONException e) {
                // Rethrown unchecked, so callers of marshall need no try block.
                throw new IllegalStateException(e);
            }
        }
    }

    /** 密码登录 */
    public static class LoginReq extends AuthBaseReq {
        public String user;
        public String password;

        public LoginReq(String user, String password, int strategy, String token, String context) {
            super(strategy, token, context);
            this.user = user;
            this.password = password;
        }

        @Override
        protected String name() {
            return "pwd_login";
        }

        @Override
        protected JSONObject body() throws JSONException {
            return new JSONObject().put("user", user).put("password", password);
        }
    }

    /** 凭据登录 */
    public static class CreditLoginReq extends AuthBaseReq {
        public String uid;
        public String credit;

        public CreditLoginReq(String uid, String credit, int strategy, String token, String context) {
            super(strategy, token, context);
            this.uid = uid;
            this.credit = credit;
        }

        @Override
        protected String name() {
            return "credit_login";
        }

        @Override
        protected JSONObject body() throws JSONException {
            return new JSONObject().put("uid", uid).put("credit", credit);
        }
    }
}
