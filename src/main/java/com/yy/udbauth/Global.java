/*
 * Process-wide static store for the application context, app id and key, plus a lazily cached
 * PackageInfo and app name with fixed version strings. setContext must run with a non-null context
 * before any package lookup, because those methods read sContext directly.
 */
package com.yy.udbauth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Global {
	private static Context sContext = null;

	private static String sAppId = "";
	private static String sAppKey = "";
	private static String sAppName = "";
	
	public static Context getContext() { return sContext; }
	public static void setContext(Context context) { 
		// A null context is ignored, so an earlier context stays in place.
		if (context != null) {
			sContext = context.getApplicationContext();
		}
	}
	
	public static String getAppId() { return sAppId; }
	public static void setAppId(String appId) { sAppId = appId; }
	
	public static String getAppKey() { return sAppKey; }
	public static void setAppKey(String appKey) { sAppKey = appKey; }

    public static String getVersion() {
    	// Example: "2.0.4" and "1235421" give "2.0.4_1235421".
    	return Global.getProjVer()+"_"+Global.getSVNRev();
    }
    
    public static String getProjVer() {
    	return "2.0.4";
    }
    
    public static String getSVNRev() {
    	return "1235421";
    }
    
    static private PackageInfo sPackageInfo ;
    private static PackageInfo getPackageInfo() {
		// A failed lookup leaves the cache null, so the next call retries.
		if(sPackageInfo == null) {
			try {
				sPackageInfo = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return sPackageInfo;
    } 
    
	public static String getAppName() {
		// Any failure, including a missing PackageInfo, caches "UDB", which is non-empty, so the
		// lookup is not attempted again.
		if(sAppName.equals("")) {
			try {
				sAppName = sContext.getResources().getString((getPackageInfo().applicationInfo.labelRes));			
			}catch(Exception e) {
				sAppName = "UDB";
			}
		}
		return sAppName;
	}
	
	public static String getAppPackageName() {
		return getPackageInfo() != null ?getPackageInfo().packageName:"com.yy.udbauthsdk";
	}
	
	public static String getAppVersionName() {
		return getPackageInfo() !=null ?getPackageInfo().versionName:getUdbVersion();
	}
	
	
	public static String getUdbVersion() {
		return "2.9.17.2";
	}
	
}
