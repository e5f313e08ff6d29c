/*
 * Static helpers that read device, network and account facts for the auth SDK. Lookups that can
 * fail are wrapped so that a failure or a null result becomes an empty string, false or a default,
 * and callers need no exception handling; the two VirtualDevice wrappers are the exception and
 * give null. The carrier type is derived from the operator code through getMCC and getMNC. getType
 * and getPasswdSha1 work only on the given text and need no Context.
 */
package com.yy.udbauth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.yy.udbauth.deviceidentifiertest.VirtualDevice;

import java.io.File;
import java.security.MessageDigest;

/**
 * 设备、网络与账号的工具方法。读不到的值返回""或默认值。
 */
public class AUtils {
    /**
     * Values returned by getCarrierType; 0 also covers a non-460 MCC and any MNC not listed in the
     * switch.
     */
    private static final int CARRIER_UNKNOWN = 0;
    private static final int CARRIER_MOBILE = 1;
    private static final int CARRIER_UNICOM = 2;
    private static final int CARRIER_TELECOM = 3;

    /**
     * Values returned by getType.
     */
    private static final int USER_TYPE_PASSPORT = 0;
    private static final int USER_TYPE_NUMBER = 1;
    private static final int USER_TYPE_EMAIL = 2;

    /** 虚拟设备id，native调用失败时返回null */
    public static String getDeviceId(Context context) {
        try {
            // Throwable is caught, so errors such as a failed native link also give null, not only
            // exceptions.
            return VirtualDevice.getDeviceID(context);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDeviceInfo(Context context) {
        try {
            return VirtualDevice.getDeviceInfo(context);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 包名与版本，如 com.example.app_1.0 */
    public static String getPackageAndVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName is concatenated as the text "null", giving for example
            // com.example.app_null.
            return info.packageName + "_" + info.versionName;
        } catch (Exception e) {
            // A missing package or any other failure gives an empty string.
            return "";
        }
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOSVersionName() {
        return Build.VERSION.RELEASE;
    }

    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, for example when the phone-state permission is not granted, falls
            // through to the catch and gives "".
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wm.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    /** 运营商代码：前3位是MCC，其余是MNC */
    private static String getNetworkOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm.getNetworkOperator();
            // Never returns null, so getMCC and getMNC can call length() without a check.
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMCC(Context context) {
        String operator = getNetworkOperator(context);
        // Worked example: "46001" gives MCC "460" and MNC "01". A code of three characters or
        // fewer gives "" for both parts.
        return operator.length() > 3 ? operator.substring(0, 3) : "";
    }

    public static String getMNC(Context context) {
        String operator = getNetworkOperator(context);
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    /** 按中国大陆的MNC区分运营商 */
    public static int getCarrierType(Context context) {
        // "460".equals is null-safe. Any other MCC, including "", returns UNKNOWN before the MNC
        // is read.
        if (!"460".equals(getMCC(context))) {
            return CARRIER_UNKNOWN;
        }
        // A switch on a null String would throw, but getMNC never returns null.
        switch (getMNC(context)) {
            case "00": case "02": case "04": case "07": case "08":
                return CARRIER_MOBILE;
            case "01": case "06": case "09":
                return CARRIER_UNICOM;
            case "03": case "05": case "11":
                return CARRIER_TELECOM;
            default:
                return CARRIER_UNKNOWN;
        }
    }

    /** 账号类型：邮箱、纯数字(手机号或YY号)、其他通行证 */
    public static int getType(String user) {
        // Null and "" are handled first so that contains() below cannot throw.
        if (user == null || user.isEmpty()) {
            return USER_TYPE_PASSPORT;
        }
        // Checked before the digit test, so "123@x" counts as email rather than number.
        if (user.contains("@")) {
            return USER_TYPE_EMAIL;
        }
        // matches() covers the whole string, and \d matches only ASCII 0-9: "138a" is a passport.
        return user.matches("\\d+") ? USER_TYPE_NUMBER : USER_TYPE_PASSPORT;
    }

    /** app的native库目录下的文件名，逗号分隔 */
    public static String getLibList(Context context) {
        try {
            // list() returns null when the directory is missing or unreadable. Names keep the file
            // system's order and are not sorted.
            String[] names = new File(context.getApplicationInfo().nativeLibraryDir).list();
            return names == null ? "" : String.join(",", names);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo is null when there is no active network, which gives false.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /** 密码的SHA-1，小写十六进制 */
    public static String getPasswdSha1(String pwd) {
        try {
            // A null pwd throws inside the try and gives "". UTF-8 bytes keep the digest the same
            // for non-ASCII passwords on every platform.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(pwd.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte prints two digits even for negative values, so the 20-byte digest
                // always gives 40 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
