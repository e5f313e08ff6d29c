package com.yy.udbauth;

/**
 * Set through AuthSDK.setVerifyViewEnable, which also requires a successful init.
 */
public interface IUdbVerifyCallback {
    void onVerifyStart(int type, String gSlide);  

    void onVerifyResult(int type, String aaid);  

    void onVerifyCancel(int type);
    
    void onError(int type, int rescode);
}
