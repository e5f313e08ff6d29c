/*
 * Handler bound to the given Looper that forwards numbered messages to one OnHandlerListener, so
 * every listener call runs on that looper's thread.
 */
package com.yy.udbauth.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * LogHelper的消息处理：1 写文件(obj为文本)，2 写DB(obj为JSONObject)，3 上传DB。
 * onInit在创建后最先于同一线程执行。
 */
public class MyHandler extends Handler {

	public interface OnHandlerListener {
		void onInit();

		void onWriteToFile(Object obj);

		void onWriteToDB(Object obj);

		void onUploadDB();
	}

	private final OnHandlerListener mListener;

	public MyHandler(Looper looper, final OnHandlerListener listener) {
		super(looper);
		mListener = listener;
		// Posted from the constructor, so it is queued ahead of any message sent afterwards. It
		// runs as a Runnable and does not go through handleMessage.
		post(new Runnable() {
			@Override
			public void run() {
				listener.onInit();
			}
		});
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				mListener.onWriteToFile(msg.obj);
				break;
			case 2:
				mListener.onWriteToDB(msg.obj);
				break;
			case 3:
				mListener.onUploadDB();
				break;
			default:
				// Any other code is ignored.
				break;
		}
	}
}
