/*
 * Callbacks for slider verification; each method receives the verification type.
 */
package com.yy.udbauth;

public interface IUdbVerifyCallback {
    void onVerifyStart(int type, String reqJson);  

    void onVerifyResult(int type, String result);  

    void onVerifyCancel(int type);
    
    void onError(int type, int rescode);
}
