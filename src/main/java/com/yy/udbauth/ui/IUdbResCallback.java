package com.yy.udbauth.ui;

public interface IUdbResCallback {
    boolean onLoginResCallback(int code, byte[] uriResult, byte[] extra);
}
