/*
 * Callback that receives a login response's type, request bytes and response bytes, and returns a
 * boolean.
 */
package com.yy.udbauth.ui;

public interface IUdbResCallback {
    boolean onLoginResCallback(int type, byte[] reqData, byte[] data);
}
