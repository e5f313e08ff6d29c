/*
 * Records SDK diagnostics in two ways: text lines appended to udbauth.txt under /yysdk/ on
 * external storage, and JSON report entries that are encoded and uploaded. A report entry is kept
 * as a DBLogManager row when the device is offline or the upload fails. Callers on any thread only
 * build data and post message 1, 2 or 3 to a handler on one log_manager thread, whose listener
 * writes the file, handles one report entry, or uploads the stored rows. Report entries need init,
 * which creates DBLogManager; before that they are dropped, while file logging works without it. A
 * connectivity receiver registered by init triggers an upload whenever the network is available.
 */
package com.yy.udbauth.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.yy.udbauth.AUtils;
import com.yy.udbauth.Global;
import com.yy.udbauth.rsa.RSAFactory;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 此类用于输出: 内部日志，客户端日志
 * @class com.yy.udbauth.log.LogHelper
 */
public class LogHelper {

	private static final String TAG = LogHelper.class.getSimpleName();
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_ERROR = 3;
	public static final String LOG_TYPE_REG = "req_log";
	public static final String LOG_TYPE_CLIENT = "lg_client_log";
	public static final String LOG_TYPE_UI = "ui_log";

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile LogHelper sLogHelper;
	private Context mContext = null;
	private File mLogFile;
	private Handler mHandler;
	private SimpleDateFormat mDateFormat;
	private SimpleDateFormat mDateFormatForUpload;
	private DBLogManager mDBLogManager;
	private MyBroadcastReceiver mMyBroadcastReceiver;
	/**
	 * Set on the handler thread and cleared by the upload worker thread, hence volatile; it stops
	 * a second batch from starting while one runs.
	 */
	private volatile boolean isUploading = false;

	//log
	private static String LOG_PATH = "/yysdk/";
	private static String LOG_FILE = "udbauth.txt";
	//max log size 1M
	private static long MAX_LOG_FILE_SIZE = 1024 * 1024;
	
	private LogHelper(){
		// Runs on the first getInstance; the thread lives until quit stops its looper, and all
		// file and report work is serialized on it.
		HandlerThread ht = new HandlerThread("log_manager");
		ht.start();
		mHandler = new MyHandler(ht.getLooper(), mOnHandlerListener);
		// mDateFormat is used only on the handler thread.
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
		mDateFormatForUpload = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
	}
	
	public static LogHelper getInstance(){
		if(sLogHelper == null){
			synchronized (LogHelper.class) {
				if(sLogHelper == null){
					sLogHelper = new LogHelper();
				}
			}
		}
		return sLogHelper;
	}
	
	/**
	 * 需要调用此方法来初始化LogHelper，传入context对象来处理
	 * @param context
	 */
	public void init(Context context){
		// Keeping the application context avoids holding an Activity; the null checks let repeated
		// init calls reuse the existing DBLogManager and receiver.
		mContext = context.getApplicationContext();
		if (mDBLogManager == null) {
			mDBLogManager = new DBLogManager(mContext);
		}
		if (mMyBroadcastReceiver == null) {
			mMyBroadcastReceiver = new MyBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(mMyBroadcastReceiver, filter);
		}
	}

	/** 退出 */
	public void quit(){
		// The singleton stays in place after quit but its looper is gone, so later log and upload
		// messages are no longer processed.
		try {
			if(mHandler != null && mHandler.getLooper() != null){
				mHandler.getLooper().quit();
			}
			if(mContext != null && mMyBroadcastReceiver != null){
				mContext.unregisterReceiver(mMyBroadcastReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 上传数据至服务器 */
	public void uploadDB() {
		if (mHandler != null) {
			Message msg = Message.obtain();
			msg.what = 3;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 将内容打印到文件中
	 * @param text
	 */
	public void logToFile(String text){
		if (mHandler != null) {
			Message msg = Message.obtain();
			msg.obj = text;
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Error-level entry with empty user, uid and context.
	 */
	public void logToDBOnError(String appid, String detail){
			logToDB(LEVEL_ERROR, appid, "", "", "", detail);
	}

	/** 单独将不带有tid的错误上报
	 * @param level
	 * @param appid
	 * @param user
	 * @param uid
	 * @param context
	 * @param detail
	 */
	public void logToDB(int level, String appid, String user, String uid, String context, String detail){
		String deviceId = AUtils.getDeviceId(mContext);
		logToDBWithDeviceError(level, deviceId, appid, user, uid, context, detail);
	}
	
	/**
	 * 将错误信息打印到DB
	 * @param level
	 * @param device_id
	 * @param appid
	 * @param user
	 * @param uid
	 * @param context
	 * @param detail
	 */
	public void logToDBWithDeviceError(int level, String device_id, String appid, String user, String uid,
			String context, String detail) {
		// Before init the entry is discarded.
		if (mDBLogManager == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("type", LOG_TYPE_CLIENT);
			json.put("json_ver", "1");
			json.put("sys", "1");
			json.put("local_time", mDateFormatForUpload.format(new Date()));
			json.put("device_id", device_id);
			json.put("level", Integer.toString(level));
			json.put("appid", appid);
			json.put("user", user);
			// Here user_type is the raw value from AUtils.getType, while the general overload
			// stores it as a string.
			json.put("user_type", AUtils.getType(user));
			json.put("uid", uid);
			json.put("context", context);
			json.put("detail", detail);
			json.put("app_ver", AUtils.getPackageAndVersion(Global.getContext()));
			json.put("carrier_type", AUtils.getCarrierType(Global.getContext()));
			// auth_ver is the UDB version in this overload, while the general overload reads
			// Global.getVersion().
			json.put("auth_ver",Global.getUdbVersion());
			//添加到队列处理
			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = json;
			// The JSON is built on the calling thread; encoding, upload and storage happen on the
			// handler thread.
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			ALog.e(this, TAG + " log to db error " + e.getMessage());
		}
	}
	
	public void logToDBForCommon(String type, int level, String appid, String user,
			String uid, String context, String rsp_time, String detail) {
		// Passing null for op_cmd and strategy makes JSONObject.put remove those keys, so entries
		// from this overload have neither field.
		logToDBForCommon(type, level, appid, user, AUtils.getType(user) , uid ,null ,null, context , rsp_time , detail);
	}
	
	public void logToDBForCommon(String type, int level, String appid, String user,
			String uid, String op_cmd ,String strategy, String context, String rsp_time, String detail) {
		logToDBForCommon(type, level, appid, user, AUtils.getType(user) , uid ,op_cmd, strategy, context , rsp_time , detail);
	}

	/**
	 * 将日志信息打印到DB
	 * @param type
	 * @param level
	 * @param appid
	 * @param user
	 * @param user_type
	 * @param uid
	 * @param op_cmd
	 * @param strategy
	 * @param context
	 * @param rsp_time
	 * @param detail
	 */
	public void logToDBForCommon(String type, int level, String appid, String user,
			int user_type, String uid, String op_cmd, String strategy, String context, String rsp_time, String detail) {
		if (mDBLogManager == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("json_ver", "1");
			json.put("sys", "1");
			json.put("local_time", mDateFormatForUpload.format(new Date()));
			json.put("device_id", AUtils.getDeviceId(mContext));
			json.put("level", Integer.toString(level));
			json.put("appid", appid);
			json.put("user", user);
			json.put("user_type", Integer.toString(user_type));
			json.put("uid", uid);
			json.put("strategy", strategy);
			json.put("op_cmd", op_cmd);
			json.put("context", context);
			json.put("rsp_time", rsp_time);
			json.put("detail", detail);
			json.put("app_ver", AUtils.getPackageAndVersion(Global.getContext()));
			json.put("carrier_type", AUtils.getCarrierType(Global.getContext()));
			json.put("auth_ver",Global.getVersion());
			//添加到队列处理
			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = json;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			ALog.e(this, TAG + " log to db error " + e.getMessage());
		}
	}
	
	/**
	 * 将open_log类型的日志信息打印到DB
	 * @param level
	 * @param appid
	 * @param user
	 * @param user_type
	 * @param uid
	 * @param op_cmd
	 * @param rsp_time
	 * @param rescode
	 * @param detail
	 */
	public void logToDBForCommon(int level, String appid, String user,
			int user_type, String uid, String op_cmd, String rsp_time, int rescode, String detail) {
		// There is no init check here, but onWriteToDB drops the entry while mDBLogManager is null.
		// strategy is always 0, context empty, and rescode is added.
		try {
			JSONObject json = new JSONObject();
			json.put("type", "open_log");
			json.put("json_ver", "1");
			json.put("sys", "1");
			json.put("local_time", mDateFormatForUpload.format(new Date()));
			json.put("device_id", AUtils.getDeviceId(mContext));
			json.put("level", Integer.toString(level));
			json.put("appid", appid);
			json.put("user", user);
			json.put("user_type", AUtils.getType(user));
			json.put("uid", uid);
			// strategy goes in as the number 0 and rescode as a number, unlike the string values
			// of the other overloads.
			json.put("strategy", 0);
			json.put("op_cmd", op_cmd);
			json.put("context", "");
			json.put("rsp_time", rsp_time);
			json.put("rescode", rescode);
			json.put("detail", detail);
			// This overload reads app version and carrier from mContext rather than from
			// Global.getContext().
			json.put("app_ver", AUtils.getPackageAndVersion(mContext));
			json.put("carrier_type", AUtils.getCarrierType(mContext));
			json.put("auth_ver",Global.getVersion());
			//添加到队列处理
			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = json;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 所有消息处理在这里
	 */
	private MyHandler.OnHandlerListener mOnHandlerListener = new MyHandler.OnHandlerListener() {
		@Override
		public void onInit() {
			// When storage is not mounted or file creation fails, mLogFile stays null and every
			// later write calls this again.
			try {
				File sdfile = Environment.getExternalStorageDirectory();
				String path = sdfile.getAbsolutePath() + LOG_PATH;
				boolean hasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				if (hasSD) {
					File dir = new File(path);
					if(!dir.exists()){
						dir.mkdirs();
					}
					mLogFile = new File(path, LOG_FILE);
					if (!mLogFile.exists()) {
						mLogFile.createNewFile();
					}
				} else {
					mLogFile = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mLogFile = null;
			}
		}
		
		@Override
		public void onWriteToFile(Object obj) {
			try {
				if(mLogFile == null){
					onInit();
				}
				if(mLogFile == null){
					return;
				}
				// For example, a file of 1048576 bytes gives append false, so FileWriter truncates
				// it before writing.
				boolean append = mLogFile.length() < MAX_LOG_FILE_SIZE;
				FileWriter writer = new FileWriter(mLogFile, append);
				try {
					String date = mDateFormat.format(new Date());
					// Writer.append writes a null text as the word null; the finally closes the
					// writer even when the write throws.
					writer.append(date).append(" ").append((String)obj).append("\n");
					writer.flush();
				} finally {
					writer.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onWriteToDB(Object obj) {
			if (mDBLogManager == null) {
				return;
			}
			if (obj instanceof JSONObject) {
				try {
					JSONObject json = (JSONObject) obj;
					// Each entry is wrapped in a one-element array, so a stored row has the same
					// format as a direct upload and can be resent unchanged.
					JSONArray ja = new JSONArray();
					ja.put(json);
					// The four literals are joined into one hex string and handed to RSAFactory as
					// the public key.
					String mpubkey = "305C300D06092A864886F70D0101010500034B0030480241";
					mpubkey = mpubkey + "00BA807F87C5B24465683959A43AEDDD7DE1D784800E8944";
					mpubkey = mpubkey + "4E4B5C51D4946AEA8334560CDBB7BD610FC1085FC9C6F992";
					mpubkey = mpubkey + "47A7F3BC5B172FEF3F353D24B2FF63E4E10203010001";
					String tmpdata = RSAFactory.getRSAForPublicKey(mpubkey).encode(ja.toString());
					boolean upload_succ = false;
					//无网则不上传
					if(AUtils.isNetworkAvailable(mContext)){
						upload_succ = uploadLog(tmpdata);
						Log.d(TAG, "upload:" + upload_succ);
						if(!upload_succ){
							// ja holds this same json object, so setting carrier_type to 1 changes
							// the payload that is re-encoded and stored.
							json.put("carrier_type", 1);
							tmpdata = RSAFactory.getRSAForPublicKey(mpubkey).encode(ja.toString());
						}
					}
					if(!upload_succ){
						mDBLogManager.insert(tmpdata);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onUploadDB() {
			// Skipped before init, while a batch runs, or when offline; the rows stay for the next
			// trigger.
			if (mDBLogManager == null || isUploading) {
				return;
			}
			//无网则不上传
			if(!AUtils.isNetworkAvailable(mContext)){
				return;
			}
			final DBLogManager helper = mDBLogManager;
			// Rows are read on the handler thread, but the network calls run on a separate thread
			// so file and report messages are not held up.
			final List<DBLogManager.DataInfo> infos = helper.queryAll();
			if (infos != null && infos.size() > 0) {
				// Set here on the handler thread, so a second trigger is skipped before it queries.
				isUploading = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (DBLogManager.DataInfo dataInfo : infos) {
							try {
								// A successful row is deleted; a failed one has its attempt count
								// raised and is kept; an exception on one row does not stop the
								// rest.
								boolean upload_succ = uploadLog(dataInfo.data);
								if(upload_succ){
									helper.delete(dataInfo.id);
								}else{
									helper.increaseAttemptTimes(dataInfo.id);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Cleared only after every row has been tried, which lets the next trigger
						// start a new batch.
						isUploading = false;
					}
				}).start();
			}
		}
	};

	/** 上传日志，成功返回true */
	private boolean uploadLog(String data){
		// Any failure, such as a network error, a non-JSON reply or a missing isSuccess key,
		// returns false, so the caller stores or keeps the row.
		try {
			String url = "https://rpt.example/report.do";
			Map<String, String> map = new HashMap<String, String>();
			map.put("act", "webudbauthsdk");
			map.put("p",data);
			// act is sent both in the query string and as a form field, with the encoded payload
			// as p.
			String result = HttpLoader.postData(url + "?act=webudbauthsdk", map);
			return new JSONObject(result).getBoolean("isSuccess");
		} catch (Exception e) {
			ALog.d(TAG, "uploadlog failed " + e.getMessage());
		}
		return false;
	}

	/**
	 * 网络变化监听：变为连接则立即尝试上传本地日志
	 */
	class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// Connectivity broadcasts fire on any change, so availability is checked before
				// posting message 3, the same upload request that uploadDB sends.
				if(AUtils.isNetworkAvailable(mContext)){
					mHandler.sendEmptyMessage(3);
				}
			}
		}
	}
	
}
