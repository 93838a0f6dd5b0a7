// Stands in for the evaluation SDK, which no registry here serves: the engine's settings, one per process.
package com.stkouyu.setting;

import android.content.Context;

import com.stkouyu.listener.OnInitEngineListener;

public class EngineSetting {
    private static EngineSetting instance;

    private OnInitEngineListener onInitEngineListener;
    private String nativeResourcePath;
    private boolean autoDetectNetwork;
    private String engineType;
    private boolean vadEnabled;
    private int logLevel;
    private boolean sdkLogEnabled;
    private String userId;

    public static synchronized EngineSetting getInstance(Context context) {
        if (instance == null) {
            instance = new EngineSetting();
        }
        return instance;
    }

    public OnInitEngineListener getOnInitEngineListener() {
        return onInitEngineListener;
    }

    public void setOnInitEngineListener(OnInitEngineListener listener) {
        onInitEngineListener = listener;
    }

    public void setNativeResourcePath(String path) {
        nativeResourcePath = path;
    }

    public void setAutoDetectNetwork(boolean autoDetect) {
        autoDetectNetwork = autoDetect;
    }

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public void setVADEnabled(boolean enabled) {
        vadEnabled = enabled;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public void setSDKLogEnabled(boolean enabled) {
        sdkLogEnabled = enabled;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
