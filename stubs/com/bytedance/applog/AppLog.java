// Stands in for ByteDance's AppLog analytics SDK, which no registry here serves. It sends nothing: what it is
// given goes to android.util.Log under the tag AppLog.
package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppLog {
    static final String TAG = "AppLog";

    public static void init(Context context, InitConfig config, Activity activity) {
        Log.i(TAG, "init appId=" + config.appId + " channel=" + config.channel + " log=" + config.logEnable
                + " activity=" + (activity != null));
    }

    public static void setEncryptAndCompress(boolean enable) {
        Log.i(TAG, "setEncryptAndCompress " + enable);
    }

    public static void start() {
        Log.i(TAG, "start");
    }

    public static void setHeaderInfo(String key, Object value) {
        Log.i(TAG, "setHeaderInfo " + key + "=" + value);
    }

    public static void setUserUniqueID(String id) {
        Log.i(TAG, "setUserUniqueID " + id);
    }

    public static void onEventV3(String event) {
        Log.i(TAG, "onEventV3 " + event);
    }

    public static void onEventV3(String event, JSONObject params) {
        Log.i(TAG, "onEventV3 " + event + " " + params);
    }
}
