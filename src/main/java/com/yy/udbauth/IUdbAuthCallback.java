package com.yy.udbauth;

/**
 * Set by the app through UdbAuthSDKProxy.setIUdbAuthCallback when the app owns the network
 * channel.
 */
public interface IUdbAuthCallback {
	/**
	 需要发往验证服务器的数据；服务器的回包交给UdbAuthSDKProxy.handleResponseByAuth
	*/
	void onSendToServer(byte[] data);

	/**
	 给app的结果，用AuthSDK.toAuthEvent解析
	*/
	void onAuthRes(byte[] data);
}
