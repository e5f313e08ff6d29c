/*
 * Posts one key/value log entry as JSON to a fixed log endpoint on a background thread pool.
 * sendLog wraps the pair in a one-element content array beside fixed project, region and logStore
 * fields. The worker then posts the text through HttpLoader and writes the response to logcat.
 */
package com.yy.udbauth.log;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新日志上传
 */
public class CloudLogHelper {

    public static void sendLog(final String key, final String log){
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String url = "https://cloud-log.example/api/log/put";
                JSONObject jsonObj = new JSONObject();
                JSONArray content = new JSONArray();
                try {
                    JSONObject itemObj = new JSONObject();
                    itemObj.put(key, log);
                    content.put(itemObj);

                    jsonObj.put("project", "yy-udbauth");
                    jsonObj.put("region", "cn-shenzhen");
                    jsonObj.put("logStore", "udb_exception");
                    jsonObj.put("content", content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String res = HttpLoader.postJson(url, jsonObj.toString());
                Log.e("udb",res);
            }
        });
    }

    /**
     * 后台线程池
     * @class CloudLogHelper.ThreadPoolUtils
     */
    private static class ThreadPoolUtils{
        private static int CORE_POOL_SIZE = 2;
        private static int MAX_POOL_SIZE = 8;
        private static int KEEP_ALIVE_TIME = 5;
        private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(64);
        /**
         * Threads beyond the 2 core ones are added only after the 64-slot queue is full, up to 8
         * in all; idle extra threads end after 5 seconds.
         */
        private static ThreadPoolExecutor threadpool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue);

        public static void execute(Runnable runnable){
            try {
                threadpool.execute(runnable);
            }catch (RejectedExecutionException e){
                try{
                    threadpool.getQueue().put(runnable);
                }catch (InterruptedException e1){

                }
            }catch (Exception e){

            }
        }
    }
}
