/*
 * Wraps a single JNIImpl native engine for offline evaluation. Each call passes the language enum
 * to the engine as its integer value and returns whatever the engine returns. convertResult
 * reshapes the engine's result JSON by taking its "result" object and adding request details,
 * connection metadata, the current task id and a timestamp. Because every call goes through one
 * JNIImpl instance, the task id read in convertResult comes from the same engine that produced the
 * result.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class SpeechEvalOffline {
    /**
     * Shared by every method here, so getTaskId reports on the engine that start and setData
     * drove.
     */
    private final JNIImpl jni = new JNIImpl();

    String init(SpeechEval eval, Context context, String assetsPath, SpeechEval.LangType langType, int cpuCore,
                String cacheDir) {
        return jni.initModel(context, eval, assetsPath, langType.getValue(), cpuCore, cacheDir);
    }

    String start(SpeechEval eval, Context context, String refText, SpeechEval.LangType langType, SpeechEval.Mode mode, int connectionTimeoutMS, int readTimeoutMS, int sampleRate,
                 String extraRequestData, boolean compressed, JNIImpl.StartListener listener) {
        return jni.start(eval, context, refText, langType.getValue(), mode, connectionTimeoutMS, readTimeoutMS, sampleRate, extraRequestData, compressed, listener);

    }

    String setData(SpeechEval eval, byte[] audioData, SpeechEval.LangType langType, int sampleRate, SpeechEval.Mode mode, boolean useSonic, JNIImpl.SetDataListener listener) {
        return jni.doSetData(eval, audioData, langType.getValue(), sampleRate, mode, useSonic, listener);

    }

    void stop(SpeechEval eval, boolean force, SpeechEval.LangType langType, int sampleRate, JNIImpl.StopListener listener) {
        jni.stop(eval, force, langType.getValue(), sampleRate, listener);
    }

    void finish(SpeechEval eval, SpeechEval.LangType langType, int sampleRate) {
        jni.doFinish(eval, langType.getValue(), sampleRate);
    }

    /**
     * Adds a "params" object to the engine's "result" object. "params" holds "connection" (SDK,
     * version, offline flag, core version, app, user and device ids) and "request" (the values
     * from params), alongside taskId, a timestamp and an empty audioUrl.
     */
    String convertResult(Context context, String resultJson, SpeechEval.Params params, String appId) {
        try {

            JSONObject paramsJson = new JSONObject(resultJson).getJSONObject("result");
            JSONObject resultExJson = new JSONObject();
            JSONObject connectionJson = new JSONObject();
            connectionJson.put("sdk", "Android");
            connectionJson.put("version", "1.2.1.10");
            // Marks the result as produced offline. The core version comes from the native
            // library.
            connectionJson.put("online", false);
            connectionJson.put("core", JNIImpl.getVersion());
            connectionJson.put("appId", appId);
            connectionJson.put("userId", params.getUserId());
            connectionJson.put("deviceId", SpeechEvalAuth.getAndroidId(context));

            resultExJson.put("connection", connectionJson);

            JSONObject requestJson = new JSONObject();
            requestJson.put("mode", params.getMode());
            requestJson.put("langType", params.getLangType());
            requestJson.put("sampleRate", params.getSampleRate());
            requestJson.put("looseness", params.getLooseness());
            requestJson.put("scale", params.getScale());
            requestJson.put("refText", params.getRefText());
            requestJson.put("connectTimeout", params.getConnectTimeout());
            requestJson.put("responseTimeout", params.getResponseTimeout());

            resultExJson.put("request", requestJson);

            paramsJson.put("params", resultExJson);
            paramsJson.put("taskId", getTaskId());
            // The timestamp is in seconds. For example, 1234567 ms gives 1234.
            paramsJson.put("timestamp", System.currentTimeMillis() / 1000);
            paramsJson.put("audioUrl", "");
            return paramsJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the input is not JSON or has no "result" object, it is returned unchanged.
        return resultJson;
    }

    String getTaskId() {
        return jni.getTaskId();
    }
}
