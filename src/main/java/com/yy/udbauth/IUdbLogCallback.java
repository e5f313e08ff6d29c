/*
 * Receives UDB log lines once registered through AuthSDK.setLogCallback.
 */
package com.yy.udbauth;

public interface IUdbLogCallback {
	/**
	接收UDB日志输出
	*/
	void onUdbLogCallback(String log);
}
