/*
 * Exposes the authentication SDK as static calls that configure and drive a native library through
 * AuthJNI. init must succeed first: it fills Global, registers a connectivity receiver, sends a
 * JSON device and app config to native code, then starts the watcher and the analytics and UI
 * plugins. The outcome is stored in sInitOK, which the setter guards check. The token, credit,
 * OTP, cookie and QR helpers catch every Throwable and return null (or nothing), so callers never
 * see native or decoding errors.
 */
package com.yy.udbauth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.yy.udbauth.log.LogHelper;
import com.yy.udbauth.monitor.ABTestManager;
import com.yy.udbauth.monitor.HiidoManager;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.athena.core.axis.Axis;
import tv.athena.klog.api.ILogService;
import tv.athena.klog.api.LogLevel;
import tv.athena.util.FP;
import tv.athena.util.ProcessorUtils;
import tv.athena.util.RuntimeInfo;

/**
 UDB验证SDK接口
 */

public class AuthSDK {
    /**
     * Only incremented inside generateContext under slock, so each call in the process gets a
     * distinct suffix.
     */
    private static int sCounter = 0;
    private static final byte[] slock = new byte[0];
    /**
     * Volatile so guard checks on other threads see the value written at the end of init.
     */
    private static volatile boolean sInitOK = false;
    private static final String TAG = "UDBAuth";

    /**
     * Chosen through setTimeoutMode, which maps it onto AuthEvent.useSeparateTimeoutEvent.
     */
    public enum Mode{
        Merge,
        Separate,
    }

    /**
     * 初始化验证SDK
     * @return true if success otherwise false.
     */
    public static boolean init(Context context, String appId, String appKey, String terminalType, boolean enableAnonymousLogin) {
        // Defaults uid to "0", which initPlugin parses to 0.
        return AuthSDK.init(context, appId, appKey, terminalType, enableAnonymousLogin, "0");
    }

    public static boolean init(Context context, String appId, String appKey, String terminalType, boolean enableAnonymousLogin, String uid) {
        return AuthSDK.init(context, appId, appKey, terminalType, enableAnonymousLogin, uid, null, null);
    }

    /**
     * On success the return value is whatever AuthJNI.setUdbInfo reported. Any exception returns
     * false, so a later call can retry.
     */
    public static boolean init(Context context, String appId, String appKey, String terminalType, boolean enableAnonymousLogin, String uid, Map<String, String> headerExtend, Map<String, String> deviceInfoExtend) {
        // Only a previous successful init short-circuits, because failures reset sInitOK to false.
        if (initOK()) {
            return true;
        }

        String deviceId = null;
        try {
            // Global is filled first because the receiver and generateContext read the context and
            // appId from it.
            Global.setContext(context.getApplicationContext());
            Global.setAppId(appId);
            Global.setAppKey(appKey);

            LogHelper.getInstance().init(context);

            authLog("udb version:" + Global.getUdbVersion());

            // The null check means the receiver is registered only once per process, even across
            // retried inits.
            if (mMyBroadcastReceiver == null) {
                mMyBroadcastReceiver = new MyBroadcastReceiver();
                IntentFilter myIntentFilter = new IntentFilter();
                myIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.getApplicationContext().registerReceiver(mMyBroadcastReceiver, myIntentFilter);
            }
            AuthJNI.instance().loadLibrary(); // 只是提前把库加载上,并非初始化

            deviceId = AUtils.getDeviceId(context); // get the deviceId
            // getDir creates the private "auth" directory if it is absent, and its absolute path
            // is passed to native code as "filepath".
            File file = context.getDir("auth", Context.MODE_PRIVATE); // 数据文件所在路径
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appid", appId);
            jsonObject.put("appkey", appKey);
            jsonObject.put("appver", AUtils.getPackageAndVersion(context));
            jsonObject.put("deviceid", deviceId);
            jsonObject.put("sdkver", Global.getUdbVersion());
            jsonObject.put("deviceinfo", AUtils.getDeviceInfo(context));
            jsonObject.put("devicename", AUtils.getDeviceManufacturer() + " " + AUtils.getDeviceModel());
            jsonObject.put("imei", AUtils.getIMEI(context));
            jsonObject.put("mac", AUtils.getMacAddress(context));
            jsonObject.put("platform", "0");
            jsonObject.put("lcid", "2052");
            jsonObject.put("mnc", AUtils.getMNC(context));
            jsonObject.put("mcc", AUtils.getMCC(context));
            jsonObject.put("systemver", AUtils.getOSVersionName());
            jsonObject.put("enableAnony", enableAnonymousLogin);
            jsonObject.put("terminaltype", terminalType);
            jsonObject.put("filepath", file.getAbsolutePath());
            jsonObject.put("uid", uid);
            
            // A null device id does not stop init; the config, with the library list added, is
            // only logged as a device error.
            if (deviceId == null) {
                jsonObject.put("libs", AUtils.getLibList(context));
                final String msg = String.format("device_error:%s", jsonObject.toString());
                LogHelper.getInstance().logToDBWithDeviceError(3, "", appId, "", "", "", msg);
            }

            // Each extension map becomes a nested JSON object, so values reach native code as
            // strings keyed by the map's keys.
            if (headerExtend != null ) {
            	JSONObject o = new JSONObject(headerExtend);
            	jsonObject.put("header_extend", o);
            }
            
            if (deviceInfoExtend != null ) {
            	JSONObject o = new JSONObject(deviceInfoExtend);
            	jsonObject.put("deviceinfo_extend", o);
            }
            
            // The success flag comes from this call alone; the loadlib result below is only
            // logged.
            sInitOK = AuthJNI.setUdbInfo(jsonObject.toString().getBytes()); // 开始加载
            if (AuthJNI.instance().loadlib()) {
                authLog("loadlib ok!");
            } else {
                authLog("loadlib error!");
            }
            
            AuthJNI.instance().initWatcher();
            
			// Registers a fixed appid for verification, on every successful pass through init.
			AuthJNI.instance().insertVerifyAppid("yyim".getBytes());
			
            initPlugin(context, appKey, appId, uid);

            return sInitOK;
        } catch (JSONException e) {
            e.printStackTrace();
            LogHelper.getInstance().logToDBWithDeviceError(3, deviceId, appId, "", "", "", "auth_init_failed_by_json_err: " + e.getMessage() + ", libs:" + AUtils.getLibList(context));
        } catch (Throwable e) {
            e.printStackTrace();
            LogHelper.getInstance().logToDBWithDeviceError(3, deviceId, appId, "", "", "", "auth_init_failed_by_unknown_err : " + e.getMessage() + ", libs:" + AUtils.getLibList(context));
        }
        sInitOK = false;
        return false;
    }

    /**
     * The uid string becomes a long for analytics; "123" gives 123, while null, "" or "abc" throw
     * inside the try and leave 0.
     */
    private static void initPlugin(Context context, String appkey, String appid, String uid) {
        long luid = 0L;
        try {
            luid = Long.parseLong(uid);
        } catch (Exception e) {}
        HiidoManager.getInstance().initHiido(context, appid, appkey, luid);
        UiManager.getInstance().init(context);
    }

    public static boolean initOK() {
        return sInitOK;
    }

    /**
     * Independent of init; it marks the process as main when its process name equals the package
     * name, then sets the log level to info.
     */
    public static void initKlog(Context context) {
        RuntimeInfo.INSTANCE.appContext(context).packageName(context.getPackageName())
                .processName(ProcessorUtils.INSTANCE.getMyProcessName()).isDebuggable(false)
                .isMainProcess(FP.eq(RuntimeInfo.sPackageName, RuntimeInfo.sProcessName));
        ILogService logService = Axis.Companion.getService(ILogService.class);
        logService.config().logLevel(LogLevel.INSTANCE.getLEVEL_INFO()).apply();
        AuthSDK.authLog("KLog is ready");
    }
    /**
     * 开启/关闭反调试
     */
    public static synchronized void setAntiSectionEnable(boolean enable){
        // Throws instead of returning false, so callers must order this after a successful init.
        if(!initOK()) {
            throw new RuntimeException("It must be invoked after init()");
        }
        // true selects code state B and false selects A.
        ABTestManager.getInstance().setRunCodeState(enable ? ABTestManager.KEY_RUNCODE_B : ABTestManager.KEY_RUNCODE_A);
    }
    /**
     * 滑动条验证码开启配置
     * @param enable 是否开启
     * @param callback 开启情况下,设置验证的回调
     */
    public static synchronized void setVerifyViewEnable(boolean enable, IUdbVerifyCallback callback) {
        if(!initOK()) {
            throw new RuntimeException("It must be invoked after init()");
        }
        authLog("setVerifyViewEnable:" + enable);
		// The callback is stored even when the view is disabled, replacing any earlier one.
		UiManager.getInstance().setSlideViewEnable(enable);
		UiManager.getInstance().setIUdbVerifyCallback(callback);
    }
    
    /**
     * Returns false before init or for a null map; otherwise the native result for the map
     * serialized as a JSON object.
     */
    public static synchronized boolean setDeviceInfoExtend(Map<String, String> extend) {
    	if (!initOK() || extend == null) {
    		return false;
    	}
    	
    	JSONObject o = new JSONObject(extend);
    	return AuthJNI.setDeviceInfoExtend(o.toString().getBytes());
    }
    
    public static synchronized boolean setHeaderExtend(Map<String, String> extend) {
    	if (!initOK() || extend == null) {
    		return false;
    	}
    	
    	JSONObject o = new JSONObject(extend);
    	return AuthJNI.setHeaderExtend(o.toString().getBytes());
    }
    
    /**
     * you can get log info through this call-back function
     */
    public static void setLogCallback(IUdbLogCallback logCallback) {
        if(!initOK()) {
            throw new RuntimeException("It must be invoked after init()");
        }
        AuthJNI.instance().setUdbLogCallback(logCallback);
    }

    /**
     * A null mode matches neither branch and leaves the current flag unchanged.
     */
    public static void setTimeoutMode(Mode mode){
        if(mode == Mode.Separate){
            AuthEvent.useSeparateTimeoutEvent = true;
        }

        if(mode == Mode.Merge){
            AuthEvent.useSeparateTimeoutEvent = false;
        }
    }

    public static AuthEvent.AuthBaseEvent toAuthEvent(byte[] authData) {
        return AuthEvent.toAuthEvent(authData);
    }

    /**
     * Example: appId "abc", current millis 5000, counter previously 0 gives "abc5000_1"; the lock
     * keeps the increment atomic.
     */
    public static String generateContext() {
        synchronized (slock) {
            return Global.getAppId() + System.currentTimeMillis() + "_" + (++sCounter);
        }
    }

    public static String getPasswdSha1(String pwd) {
        return AUtils.getPasswdSha1(pwd);
    }
    
    /**
     * 获取二维码登陆地址
     * @param appid 为null时不加入
     * @param clientType 为null时不加入
     * @param cbkType 为null时不加入
     * @param isEncrypted 是否加密数据
     * @return 失败返回null
     */
    public static String getQRLoginURL(String appid,final String clientType,String cbkType,boolean isEncrypted) {
        // Example: isEncrypted true, appid "7", other arguments null and no device data gives
        // "...init.do?encryptType=1&appid=7".
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("https://qrlogin.example/open/qrcode/init.do?");// 这是web服务地址
            sb.append("encryptType=").append((isEncrypted?1:0));//数据加密
            if(appid!=null){
                sb.append("&appid=").append(appid); 
            }
            if(clientType!=null){
                sb.append("&clientType=").append(clientType);
            }

            if(cbkType!=null){
                sb.append("&cbkType=").append(cbkType);
            }
            
            byte[] temp = AuthJNI.getDeviceData();
            if(temp!=null){
                // Native bytes are decoded with the platform default charset and appended as they
                // are.
                sb.append("&devmsg=").append(new String(temp));  
            }
            return sb.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 获取设备加密信息
     * @return 失败返回null
     */
    public static String getDeviceData() {
        // A null native result makes the String constructor throw a NullPointerException, which is
        // caught and turned into null.
        try {
            return new String(AuthJNI.getDeviceData());
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 解析客户端自身二维码登录 数据包
     * @param packet loginPacket包
     * @return 失败返回null
     */
    public static String decodeQRLoginData(String packet) {
        try {
            return new String(AuthJNI.decodeQRLoginData(packet.getBytes()));
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    
    /**
     * 返回密码凭据
     * @param jsonUid
     * @return 密码凭据，失败返回null
     */
    public static String getCredit(String jsonUid){
        // The uid JSON goes to native code as default-charset bytes; a null argument or native
        // result yields null.
        try {
            return new String(AuthJNI.getCredit(jsonUid.getBytes()));
        }catch(Throwable e) {            
            e.printStackTrace();
            return null;
        }
    }
    
    public static void clearCredit(String jsonUid){
        try {
            AuthJNI.clearCredit(jsonUid.getBytes());
        }catch(Throwable e) {            
            e.printStackTrace();
        }
    }
    
    /**
     * 返回token
     * @param jsonAppid
     * @return 返回token值，抛出异常时返回null
     */
    
    @Deprecated
    public static byte[] getToken(String jsonAppid,int encodeType) {
        // Passes encodeType straight through; the String helpers below fix it at 2 and the byte
        // helpers at 0.
        try {
            return AuthJNI.getToken(jsonAppid.getBytes(),encodeType);
        }catch(Throwable e) {            
            e.printStackTrace();
            return null;
        }
    }
    
    public static String getTokenByPassport(String jsonParams,String pswkey){
        try {
            // The String variants decode native bytes with the default charset; the matching "B"
            // variants return the raw bytes.
            return new String(AuthJNI.getTokenByPassport(jsonParams.getBytes(),pswkey.getBytes(),2));
        }catch(Throwable e) {            
            e.printStackTrace();
            return null;
        } 
    }

    public static byte[] getTokenByPassportB(String jsonParams,String pswkey){
        try {
            return AuthJNI.getTokenByPassport(jsonParams.getBytes(),pswkey.getBytes(),0);
        }catch(Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
    
    
    public static String getToken(String jsonAppid) {
        try {
            return new String(AuthJNI.getToken(jsonAppid.getBytes(),2));
        }catch(Throwable e) {            
            e.printStackTrace();
            return null;
        } 
    }

    public static byte[] getTokenB(String jsonAppid) {
        try {
            return AuthJNI.getToken(jsonAppid.getBytes(),0);
        }catch(Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getToken2(String jsonAppid,String additionParams) {
        try {
            return new String(AuthJNI.getToken2(jsonAppid.getBytes(),2,additionParams.getBytes()));
        }catch(Throwable e) {            
            e.printStackTrace();
            return null;
        } 
    }

    public static byte[] getTokenB2(String jsonAppid, String additionParams) {
        try {
            return AuthJNI.getToken2(jsonAppid.getBytes(), 0, additionParams.getBytes());
        }catch(Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 获取web token
     * @return 失败返回null
     */
    public static String getWebToken(){
        try {
            return new String(AuthJNI.getWebToken());
        }catch(Throwable e) {            
            e.printStackTrace();
            return null;
        } 
    }

    /**
     * 获取票据
     * @return 失败返回null
     */
    public static String getTicket(){
        try {
            return new String(AuthJNI.getTicket());
        }catch(Throwable e) {            
            e.printStackTrace();
            return null;
        } 
    }
    
    /**
     * 获取OTP
     * @param appid 业务号
     * @return 失败返回null
     */
    public static String getOTP(String appid) {
        try {
            return new String(AuthJNI.getOTP(appid.getBytes()));
        }catch(Throwable e) {            
            e.printStackTrace();
            return null;
        } 
    }
    
    /**
     * 按uid获取OTP
     * @param appid 业务号
     * @return 失败返回null
     */
    public static String getOTP(String appid,String uid) {
        try {
            return new String(AuthJNI.getOTPByUid(appid.getBytes(),uid.getBytes()));
        }catch(Throwable e) {            
            e.printStackTrace();
            return null;
        } 
    }


    /**
     * 返回cookie
     * @return cookie，失败返回null
     */
	public static byte[] getYYCookies() {
		try {
			return AuthJNI.getYYCookies();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Does the same registration init performs, but swallows any failure.
	 */
	public static void insertVerifyAppid(String appid) {
        try {
        	AuthJNI.insertVerifyAppid(appid.getBytes());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

	public static String getSrvNameByUri(String uri) {
	    try {
	        return new String(AuthJNI.getSerNameApp(uri.getBytes()));
	    } catch (Throwable e) {
	        e.printStackTrace();
	        return null;
	    }
	}
	
	/**
	 * true only when init has succeeded and the native call returned without throwing.
	 */
	public static boolean sendAntiReportReq() {
		if (!initOK()) {
			return false;
		}
		
		try {
			AuthJNI.sendAntiReportReq();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

    /**
     * Native output receives the tag with no separator, so "x" is sent as "UDBAuthx", while logcat
     * gets the tag separately.
     */
    public static void authLog(String msg) {
        String s = TAG + msg;
        AuthJNI.instance().onLogOutput(s.getBytes());
        Log.d(TAG, msg);
    }
    
	/**
	 * Set once by init and never cleared.
	 */
	private static MyBroadcastReceiver mMyBroadcastReceiver = null;
	static class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// On each connectivity broadcast the carrier type is recomputed from the stored
				// application context and pushed to native code.
				int carrierType = AUtils.getCarrierType(Global.getContext());
				AuthJNI.setCarrierType(carrierType);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
