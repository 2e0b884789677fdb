/*
 * Stores log events in a local database and uploads them one row at a time to an HTTP endpoint; it
 * also records uncaught crashes before handing them to the previous handler. save and flush post
 * messages to a dedicated HandlerThread, so storing, filtering and uploading run one after another
 * off the caller's thread. A saved event is kept only if its LogType value shares a bit with
 * mUploadLevel, and it then triggers a send pass. A send pass takes the first stored row, deletes
 * it if it is two days old or more, otherwise posts it and waits two seconds, and repeats until
 * the table is empty, the network is down or the daily cap is reached.
 */
package com.elvano.sdk.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elvano.android.framework.DbUtils;
import com.elvano.android.framework.HttpUtils;
import com.elvano.android.framework.exception.DbException;
import com.elvano.android.framework.http.RequestParams;
import com.elvano.android.framework.http.client.HttpRequest;
import com.elvano.android.framework.util.LogUtils;

import java.util.Date;

public class LogHandler implements Thread.UncaughtExceptionHandler {
    private DbUtils mDbUtils;
    private HttpUtils mHttpUtils;
    private Handler mHandler;
    // 按位与 LogType 的值决定哪些类型的日志会被保存上传
    private int mUploadLevel = 183;
    /**
     * Worker message codes: 0 filters, stores and then sends one LogInfo; 1 only runs a send pass.
     */
    private final int MESSAGE_SAVE_AND_SEND = 0;
    private final int MESSAGE_SEND = 1;
    private final String URL_CHINA = "https://sdkstat.collector.example/report";
    private final String URL_FOREIGN = "https://stat.overseas.example/report";
    private final String URL_CMD = "https://sdkstat.collector.example/cmdReport";
    /**
     * Chosen by the constructor's isForeign flag and replaceable by setUrl; CMD events ignore it
     * and always go to URL_CMD.
     */
    private String mUrl = URL_CHINA;
    private final String DB_NAME = "LogCollector";
    private final int DB_VERSION = 2;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    public LogHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler, boolean isForeign) {
        mUrl = isForeign ? URL_FOREIGN : URL_CHINA;
        // The application context is kept, so the handler holds no Activity.
        mContext = context.getApplicationContext();
        mDbUtils = DbUtils.create(context, DB_NAME, DB_VERSION, null);
        mHttpUtils = new HttpUtils();
        mDefaultHandler = defaultHandler;
        // Starts the worker thread and queues a first send pass for rows already stored in the
        // database.
        init();
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setUploadLevel(int level) {
        mUploadLevel = level;
    }

    private void init() {
        // All database and network work runs on this thread, one message at a time, so the
        // recursive send passes never overlap.
        HandlerThread ht = new HandlerThread("LogHandler");
        ht.start();
        mHandler = new Handler(ht.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MESSAGE_SAVE_AND_SEND:
                        LogInfo logInfo = (LogInfo) msg.obj;
                        if (logInfo != null) {
                            LogType type = logInfo.getType();
                            // Events with no type, or whose type has no bit in common with
                            // mUploadLevel, are dropped unstored; e.g. 183 is binary 10110111, so
                            // a type value of 4 is kept and 8 is dropped.
                            if (type != null && ((type.getValue() & mUploadLevel) != 0)) {
                                saveLog(logInfo);
                                // Each stored event starts a full send pass, which can block this
                                // thread for about two seconds per uploaded row.
                                send();
                            }
                        }
                        break;
                    case MESSAGE_SEND:
                        send();
                        break;
                }
            }
        };
        //打开App触发发送
        flush();
    }

    public void flush() {
        // Only a queued send message counts; a pass already running does not, so flushing during
        // one queues another that finds whatever is left.
        if (!mHandler.hasMessages(MESSAGE_SEND)) {
            Message.obtain(mHandler, MESSAGE_SEND).sendToTarget();
        }
    }

    public void save(LogInfo logInfo) {
        // Save messages are never merged; each one is queued and handled separately.
        Message.obtain(mHandler, MESSAGE_SAVE_AND_SEND, logInfo).sendToTarget();
    }

    private void saveLog(LogInfo logInfo) {
        try {
            //控制数据大小，尽量不占用本地空间
            // At 100 stored rows the oldest row is deleted before the new one is added, so the
            // table stays at 100 rows.
            if (mDbUtils.count(UploadInfo.class) >= 100) {
                mDbUtils.delete(mDbUtils.findFirst(UploadInfo.class));
            }
            // Device and app details are captured when the row is stored, not at upload.
            UploadInfo uploadInfo = UploadInfo.create(logInfo);
            uploadInfo.setDeviceId(Tools.getDeviceId(mContext));
            uploadInfo.setDeviceCookie(Tools.getDeviceCookie(mContext));
            uploadInfo.setNetworkType(Tools.getNetworkType(mContext));
            uploadInfo.setOs(Tools.getAndroidVersion());
            uploadInfo.setPackageName(Tools.getPackageName(mContext));
            uploadInfo.setVersion(Tools.getVersionName(mContext));
            uploadInfo.setPhoneModel(Tools.getBrand());
            uploadInfo.setTs(System.currentTimeMillis());
            uploadInfo.setDeviceName(Tools.getDeviceUser(mContext));
            uploadInfo.setChannelId(Tools.getChannelId(mContext));
            uploadInfo.setNetOperator(Tools.getNetOperator(mContext));
            uploadInfo.setLanguage(Tools.getLanguage());
            uploadInfo.setPhoneNumber(Tools.getPhoneNumber(mContext));
            // The config id falls back from the event's own value to Tools.getConfigId and then to
            // "-1", so the stored row never has an empty one.
            String configId = logInfo.getConfigId();
            if (TextUtils.isEmpty(configId)) {
                configId = Tools.getConfigId(mContext);
                if (TextUtils.isEmpty(configId)) {
                    configId = "-1";
                }
            }
            uploadInfo.setConfigId(configId);
            mDbUtils.saveOrUpdate(uploadInfo);
        } catch (DbException e) {
            // A database error only prints the trace, and the event is not stored.
            e.printStackTrace();
        }
    }

    private void send() {
        // send calls itself after each expired, uploaded or failed row, so one pass works through
        // the whole table on this thread.
        UploadInfo uploadInfo = findFirst();
        if (allowSend(uploadInfo)) {
            //为了控制本地保存数据大小
            if (isMoreThanTwoDays(uploadInfo)) {
                try {
                    // If this delete fails, the pass ends and the expired row waits for the next
                    // one.
                    mDbUtils.delete(uploadInfo);
                    LogUtils.e("MoreThanTwoDays");
                    send();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    //为了上传频率降下来
                    sendData(uploadInfo);
                    // After a failed upload the same row is first again, so the next recursive
                    // call retries it until sendData deletes it.
                    Thread.sleep(2000);
                    send();
                } catch (InterruptedException e) {
                    // An interrupt ends the pass; the remaining rows wait for the next save or
                    // flush.
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendData(UploadInfo uploadInfo) {
        RequestParams params = getParams(uploadInfo);
        mHttpUtils.configTimeout(5000);
        try {
            String url = mUrl;
            //后台事件使用单独的上报地址
            if (LogType.CMD.getName().equals(uploadInfo.getEventType())) {
                url = URL_CMD;
            }
            // Only a non-null response whose isSuccess is true deletes the row; a null response, a
            // failure flag or any exception falls through to the retry count below.
            UploadResponse response = mHttpUtils.sendSync(HttpRequest.HttpMethod.POST, url, params, UploadResponse.class);

            LogUtils.e(url+params);

            if (response != null && response.isSuccess()) {
                mDbUtils.delete(uploadInfo);
                LogUtils.e("http:success");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Worked example: a row stored with count 3 fails, becomes 4 and is updated; a further
        // failure gives 5, which is not below 5, so the row is deleted.
        int uploadTimes = uploadInfo.getUploadTimes();
        uploadTimes++;
        if (uploadTimes < 5) {
            try {
                uploadInfo.setUploadTimes(uploadTimes);
                mDbUtils.update(uploadInfo);
                LogUtils.e("update");
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else {
            try {
                //重试5次都失败则删除
                mDbUtils.delete(uploadInfo);
                LogUtils.e("delete:" + uploadTimes);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isMoreThanTwoDays(UploadInfo uploadInfo) {
        // 当前时间 - 记录的时间 > 1000*60*60*24*2
        long ts = uploadInfo.getTs();
        long current = System.currentTimeMillis();

        // Whole days come from integer division: 47 h 59 min gives 1 and the row is kept, 48 h
        // gives 2 and it expires; a timestamp in the future gives a negative value and is kept.
        return (current - ts) / (1000 * 60 * 60 * 24L) >= 2;
    }

    private RequestParams getParams(UploadInfo uploadInfo) {
        RequestParams params = new RequestParams();
        // Fields in an isEmpty check are added only when non-empty; the others are always added as
        // their getters return them.
        params.addBodyParameter("event_id", uploadInfo.getEvent());
        params.addBodyParameter("event_type", uploadInfo.getEventType());
        params.addBodyParameter("package_name", uploadInfo.getPackageName());
        if (!TextUtils.isEmpty(uploadInfo.getDescription())) {
            params.addBodyParameter("description", uploadInfo.getDescription());
        }
        if (!TextUtils.isEmpty(uploadInfo.getDetail())) {
            // The crash text from getCrashReport is stored as detail and sent under the key
            // "stack".
            params.addBodyParameter("stack", uploadInfo.getDetail());
        }
        if (!TextUtils.isEmpty(uploadInfo.getServer())) {
            params.addBodyParameter("server", uploadInfo.getServer());
        }
        if (!TextUtils.isEmpty(uploadInfo.getAccount())) {
            params.addBodyParameter("account", uploadInfo.getAccount());
        }
        if (!TextUtils.isEmpty(uploadInfo.getRoleName())) {
            params.addBodyParameter("rolename", uploadInfo.getRoleName());
        }
        if (!TextUtils.isEmpty(uploadInfo.getVersion())) {
            params.addBodyParameter("version", uploadInfo.getVersion());
        }
        params.addBodyParameter("extras", uploadInfo.getExtras());
        params.addBodyParameter("device_id", uploadInfo.getDeviceId());
        params.addBodyParameter("device_cookie", uploadInfo.getDeviceCookie());
        params.addBodyParameter("network_type", uploadInfo.getNetworkType());
        params.addBodyParameter("phone_model", uploadInfo.getPhoneModel());
        params.addBodyParameter("os", uploadInfo.getOs());
        params.addBodyParameter("ts", String.valueOf(uploadInfo.getTs()));
        params.addBodyParameter("device_name", uploadInfo.getDeviceName());
        params.addBodyParameter("channel_id", uploadInfo.getChannelId());
        params.addBodyParameter("net_op", uploadInfo.getNetOperator());
        params.addBodyParameter("os_language", uploadInfo.getLanguage());
        params.addBodyParameter("phone_number", uploadInfo.getPhoneNumber());

        if (!TextUtils.isEmpty(uploadInfo.getRoleId())) {
            params.addBodyParameter("role_id", uploadInfo.getRoleId());
        }

        params.addBodyParameter("os_type", uploadInfo.getOsType());
        params.addBodyParameter("os_config_id", uploadInfo.getConfigId());

        return params;
    }

    /**
     * Normal events and rows older than two days, which are dropped unsent, are never counted;
     * every other type is limited to 1000 sends per calendar day, counted in default
     * SharedPreferences.
     */
    private boolean allowSend(UploadInfo uploadInfo) {
        boolean isAllowSend = false;
        // With no network or an empty table the pass stops, and the stored rows stay for a later
        // flush or save.
        if (!Tools.isNetworkConnected(mContext) || uploadInfo == null) {
            return isAllowSend;
        }
        // 常规事件不限制数量
        if (!LogType.INTERNAL_NORMAL.getName().equals(uploadInfo.getEventType()) && !LogType.EXTERNAL_NORMAL.getName().equals(uploadInfo.getEventType()) && !isMoreThanTwoDays(uploadInfo)) {
            SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(mContext);
            int maxSendCount = pf.getInt("max_send_count", 0);
            // With no stored send_date the default is now, so the check counts as the same day and
            // the count starts from its default of 0.
            long sendTime = pf.getLong("send_date", System.currentTimeMillis());
            Date sendDate = new Date(sendTime);
            Date currentDate = new Date();
            //判断是否是同一天
            if (sendDate.getYear() == currentDate.getYear() && sendDate.getMonth() == currentDate.getMonth() && sendDate.getDate() == currentDate.getDate()) {
                //一天最大发送量，超过1000只记录，不发送
                if (maxSendCount < 1000) {
                    // The count rises before the upload, so failed attempts and retries of one row
                    // also count toward the 1000.
                    pf.edit().putInt("max_send_count", maxSendCount + 1).commit();
                    isAllowSend = true;
                }
            } else {
                //如果不是同一天，则重新计数
                pf.edit().putInt("max_send_count", 1).putLong("send_date", System.currentTimeMillis()).commit();
                isAllowSend = true;
            }
        } else {
            isAllowSend = true;
        }

        return isAllowSend;
    }

    private UploadInfo findFirst() {
        UploadInfo uploadInfo = null;
        try {
            // Returns null for an empty table or a database error, which allowSend treats as
            // nothing to send.
            uploadInfo = mDbUtils.findFirst(UploadInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return uploadInfo;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Runs on the crashing thread and calls saveLog directly rather than posting to the
        // worker, so the row is stored before the previous handler runs; this path skips the
        // mUploadLevel filter and doesn't upload.
        LogInfo info = LogInfo.crash();
        info.setDescription("crash");
        info.setDetail(getCrashReport(ex));
        info.setEvent("crash");
        saveLog(info);
        mDefaultHandler.uncaughtException(thread, ex);
    }

    private String getCrashReport(Throwable ex) {
        // Holds the exception's toString followed by one line per stack frame; causes are not
        // included.
        StringBuffer exceptionStr = new StringBuffer();
        exceptionStr.append("Exception: " + ex.toString() + "\n");
        StackTraceElement[] elements = ex.getStackTrace();
        for (int i = 0; i < elements.length; i++) {
            exceptionStr.append(elements[i].toString() + "\n");
        }
        return exceptionStr.toString();
    }
}
