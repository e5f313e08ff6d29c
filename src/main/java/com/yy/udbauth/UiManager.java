/*
 * Adds a web verification step to login. When it is enabled, each login response that AuthJNI
 * forwards is inspected. If the server asks for a strategy-16 check, the URL or script payload
 * goes to WebAuthActivity, and the login is sent again with the result. Nothing is intercepted
 * until init has run. The enable flag and the listener can change at any time, because both are
 * read on each response. The original request JSON stays in each ResultReceiver closure so the
 * retry can reuse its fields, and IUdbVerifyCallback hears start, result, cancel and error with
 * data type 4 or 5.
 */
package com.yy.udbauth;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;

import com.yy.udbauth.ui.IUdbResCallback;
import com.yy.udbauth.ui.WebAuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ui接口管理类
 * @class com.yy.udbauth.UiManager
 */
public class UiManager{
    /**
     * Prefix that log adds to every message before it goes to AuthSDK.authLog.
     */
    private static final String TAG = ":UI:";

    /**
     * Values returned by checkLoginType; they choose which request node is read and which request
     * jsReLogin rebuilds.
     */
    private static final int LOGIN_TYPE_PASSWD = 0;
    private static final int LOGIN_TYPE_CREDIT = 1;
    private static final int LOGIN_TYPE_3RD = 2;
    private static final int LOGIN_TYPE_UNKNOW = -1;

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static UiManager instance = new UiManager();
    public static UiManager getInstance(){
        return instance;
    }

    /**
     * 滑块验证开关，默认关闭
     * Read on every login response, so a change takes effect without calling init again.
     */
    private boolean mSlideEnable = false;
    public void setSlideViewEnable(boolean enable){
        mSlideEnable = enable;
    }

    /**
     * Optional listener; every use is null-checked, so leaving it unset only silences
     * notifications.
     */
    private IUdbVerifyCallback callback;
    public void setIUdbVerifyCallback(IUdbVerifyCallback callback){
        this.callback = callback;
    }

    public void init(final Context context){
        // Each call registers a new callback with AuthJNI; the given context is captured and later
        // used to start the verification screen.
        AuthJNI.instance().setLoginResCallback(new IUdbResCallback() {
            // Returns true only when a verification screen was started; every other path, parse
            // errors included, returns false.
            @Override
            public boolean onLoginResCallback(int type, byte[] reqData, byte[] data) {
                log("onLoginResCallback:"+mSlideEnable);
                if(!mSlideEnable){
                    return false;
                }
                try {
                    // reqData is decoded with the platform default charset (UTF-8 on Android) and
                    // must be a JSON object, or the catch below returns false.
                    String reqJsonStr = new String(reqData);
                    JSONObject reqJson = new JSONObject(reqJsonStr);
                    //非滑块验证回调，视为用户取消
                    final int loginType = checkLoginType(reqJson);
                    if(loginType == LOGIN_TYPE_UNKNOW){
                        return false;
                    }
                    log("loginType:"+loginType);
                    AuthEvent.AuthBaseEvent base = AuthEvent.toAuthEvent(data);
                    // Only a LoginEvent with uiAction 2 is examined, and the first strategy-16
                    // entry with a usable data type ends the loop.
                    if(base instanceof AuthEvent.LoginEvent){
                        AuthEvent.LoginEvent event = (AuthEvent.LoginEvent)base;
                        if(event.uiAction == 2){
                            for (AuthEvent.NextVerify nextVerify: event.nextVerifies) {
                                if(nextVerify.strategy == 16){
                                    // The payload is decoded from Base64 before its type is
                                    // checked, so a malformed entry throws and the whole response
                                    // falls through to false.
                                    String h5Data = new String(Base64.decode(nextVerify.data, Base64.DEFAULT));
                                    log("nextVerify dataType:"+nextVerify.dataType);
                                    if(nextVerify.dataType == 4) {//url
                                        // The URL path accepts every login type, third-party
                                        // included, because its retry is always a credit login.
                                        doUrlVerify(context, h5Data, reqJson);
                                        if(callback != null){
                                            callback.onVerifyStart(nextVerify.dataType, reqJsonStr);
                                        }
                                        return true;
                                    }else if(nextVerify.dataType == 5){//js
                                        // A script entry under a third-party login is skipped, and
                                        // the loop moves on to the next entry.
                                        if(loginType == LOGIN_TYPE_PASSWD || loginType == LOGIN_TYPE_CREDIT){
                                            doJsVerify(context, h5Data, reqJson, loginType);
                                            if(callback != null){
                                                callback.onVerifyStart(nextVerify.dataType, reqJsonStr);
                                            }
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log("Exception:"+e.toString());
                }
                log("cancel");
                return false;
            }
        });
    }


    /**
     * With a null Handler, the ResultReceiver runs onReceiveResult on whichever thread sends the
     * result, not necessarily the main thread.
     */
    private void doJsVerify(Context context, String js, final JSONObject reqJson, final int loginType){
        log("doJsVerify");
        WebAuthActivity.startForJs(context, js, new ResultReceiver(null){
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                log("onReceiveResult:"+resultCode);
                // Result code 0 is success; any other code is reported as a cancel with type 5.
                if(resultCode == 0){
                    try {
                        // A null resultData or a JSON error in jsReLogin lands in the catch and
                        // reports error 1001, possibly after onVerifyResult has already fired.
                        String token = resultData.getString(WebAuthActivity.JS_KEY_TOKEN);
                        if(callback != null){
                            callback.onVerifyResult(5, token);
                        }
                        jsReLogin(loginType, reqJson, token);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(callback != null){
                            callback.onError(5, 1001);
                        }
                    }
                }else{
                    if(callback != null){
                        callback.onVerifyCancel(5);
                    }
                }
            }
        });
    }

    /**
     * The page must return a JSON string with yyuid and credit; missing keys throw and are
     * reported as error 1001 with type 4.
     */
    private void doUrlVerify(Context context, String url, final JSONObject reqJson){
        log("doUrlVerify");
        WebAuthActivity.startForUrl(context, url, new ResultReceiver(null){
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                log("onReceiveResult:"+resultCode);
                if(resultCode == 0){
                    try {
                        String theJsonStr = resultData.getString(WebAuthActivity.URL_KEY_JSON);
                        JSONObject theJson = new JSONObject(theJsonStr);
                        if(callback != null){
                            callback.onVerifyResult(4, theJsonStr);
                        }
                        String yyuid = theJson.getString("yyuid");
                        String credit = theJson.getString("credit");
                        // The retry is a credit login with strategy 0 and an empty token; only
                        // context comes from the original request, e.g. from pwd_login for a
                        // password login.
                        AuthRequest.CreditLoginReq req = new AuthRequest.CreditLoginReq(yyuid, credit, 0, "", getReqJsonData(reqJson).getString("context"));
                        AuthJNI.sendRequest(req.marshall());
                        log("relogin CreditLoginReq");
                    } catch (Exception e) {
                        log("Exception:"+e.toString());
                        e.printStackTrace();
                        if(callback != null){
                            callback.onError(4, 1001);
                        }
                    }
                }else{
                    if(callback != null){
                        callback.onVerifyCancel(4);
                    }
                }
            }
        });
    }

    /** 检查登陆类型 */
    private int checkLoginType(JSONObject jsonObject){
        // isNull is true for an absent key and for a JSON null, and the first present node wins in
        // this order; an object holding only credit_login yields 1.
        if(!jsonObject.isNull("pwd_login")){
            return LOGIN_TYPE_PASSWD;
        }else if(!jsonObject.isNull("credit_login")){
            return LOGIN_TYPE_CREDIT;
        }else if(!jsonObject.isNull("3rdtoken_login")){
            return LOGIN_TYPE_3RD;
        }
        return LOGIN_TYPE_UNKNOW;
    }

    /** 获取登陆的JsonData节点 */
    private JSONObject getReqJsonData(JSONObject reqJson) throws JSONException {
        // Same precedence as checkLoginType; with none of the three nodes, the whole object is
        // returned and later getString calls read its top-level keys.
        if(!reqJson.isNull("pwd_login")){
            return reqJson.getJSONObject("pwd_login");
        }else if(!reqJson.isNull("credit_login")){
            return reqJson.getJSONObject("credit_login");
        }else if(!reqJson.isNull("3rdtoken_login")){
            return reqJson.getJSONObject("3rdtoken_login");
        }
        return reqJson;
    }

    /** 滑块验证结果继续登陆 */
    private void jsReLogin(int type, JSONObject reqJson, String token) throws JSONException {
        // From here on, reqJson is the login node rather than the whole request.
        reqJson = getReqJsonData(reqJson);
        switch (type) {
            case LOGIN_TYPE_PASSWD:
                // The password retry resends user, password and context with strategy 16 and the
                // token from the script page.
                AuthRequest.LoginReq req = new AuthRequest.LoginReq(reqJson.getString("user"), reqJson.getString("password"), 16, token, reqJson.getString("context"));
                AuthJNI.sendRequest(req.marshall());
                log("relogin LOGIN_TYPE_PASSWD");
                break;
            case LOGIN_TYPE_CREDIT:
                AuthRequest.CreditLoginReq req2 = new AuthRequest.CreditLoginReq(reqJson.getString("uid"), reqJson.getString("credit"), 16, token, reqJson.getString("context"));
                AuthJNI.sendRequest(req2.marshall());
                log("relogin LOGIN_TYPE_CREDIT");
                break;
            // doJsVerify is started only for password and credit logins, so from this class the
            // third-party and default branches only log.
            case LOGIN_TYPE_3RD:
                log("relogin LOGIN_TYPE_3RD");
                break;
            default:
                log("relogin UNKNOW");
                break;
        }
    }


    private void log(String text){
        AuthSDK.authLog(TAG+text);
    }

}
