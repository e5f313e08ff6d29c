/*
 * Declares two native methods that return a device ID and a device information string for a given
 * Context.
 */
package com.yy.udbauth.deviceidentifiertest;

import android.content.Context;

public class VirtualDevice {

	/**
	 * 获取虚拟设备id
	 * @param context
	 * @return
	 */
	public static native String getDeviceID(Context context);
	
	public static native String getDeviceInfo(Context context);
}
