/*
 * Sits between the SDK and the native JNI engine, guarding its calls with per-instance state and
 * returning JSON text with code, msg and type fields. A caller runs initModel first, then for each
 * task start, any number of doSetData calls and stop, and finally doFinish to free native
 * resources. The started flag ties the task calls together, while audioLenInMs and
 * audioTooLongCalled enforce a per-mode cap on audio length. The listener interfaces hand saving,
 * order errors and results back to the caller.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class JNIImpl {
    /**
     * Running total of audio duration in this task, in milliseconds; start resets it.
     */
    private int audioLenInMs = 0;
    /**
     * Records that the length cap was hit in this task, so buffers that arrive after stop are
     * dropped without an order error.
     */
    private boolean audioTooLongCalled = false;
    private boolean started = false;
    private boolean initSuccess = false;

    /**
     * Per-mode audio length caps in milliseconds: 20 s, 40 s and 5 min.
     */
    static final int TIME_WORD = 1000 * 20;
    static final int TIME_SENTENCE = 1000 * 40;
    static final int TIME_CHAPTER = 1000 * 60 * 5;

    String initModel(Context context, SpeechEval soe, String indexPath, String rootPath, int threadCount, String providerDir) {
        // Once both the model and the session are up, repeated calls return success without
        // reloading; doFinish clears the flag.
        if (initSuccess) {
            return err(0, "success");
        }
        String configPath = indexPath + "/model/soe/" + rootPath + "/config";
        File file = new File(configPath);
        if (!file.exists()) {
            return err(-90, "config file not found.");
        }
        String line = IOUtils.readLine(configPath);
        if (line == null) {
            return err(-90, "config file read failed.");
        }
        // The config's first line must contain " = ", otherwise index 1 does not exist and the
        // access throws. The value after it loses its first character and is appended to the root
        // folder, so "./m.bin" gives .../model/soe/<rootPath>/m.bin.
        String sodPath = indexPath + "/model/soe/" + rootPath + line.split(" = ")[1].substring(1);
        if (!new File(sodPath).exists()) {
            return err(-90, "model file not found.");
        }
        // Reopens the config from the top to find the first log-path line and create that
        // directory relative to the config's folder; read errors are printed and skipped, so
        // loading continues.
        BufferedReader reader = IOUtils.readFile(configPath);
        try {
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("log-path")) {
                    String pathString = line.split("=")[1].trim();
                    File logFile = new File(file.getParentFile(), pathString);
                    logFile.mkdirs();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        IOUtils.closeFile(reader);
        String string = JNI.initModel(soe, context, configPath, providerDir, rootPath, threadCount);
        // getInt yields -1 when the native reply lacks error_code or is not JSON, so that case
        // also counts as failure.
        int errorCode = JSONUtils.getInt(string, "error_code");
        if (errorCode != 0) {
            // The type field tells the caller which stage failed, model or session.
            return err(errorCode, JSONUtils.getString(string, "message"), "model");
        }
        string = JNI.initSession(soe, rootPath, threadCount);
        errorCode = JSONUtils.getInt(string, "error_code");
        if (errorCode != 0) {
            return err(errorCode, JSONUtils.getString(string, "message"), "session");
        }
        // Set only after both native steps succeed; a failed session init leaves it false, so the
        // next initModel repeats both steps.
        initSuccess = true;
        return err(0, "success");
    }

    String start(SpeechEval soe, Context context, String indexPath, String rootPath, SpeechEval.Mode mode, int threadNumber, int auth, int bestPronProtect, String refText, boolean needSave, StartListener startListener) {
        // Null, blank or over-limit text is rejected before any state changes, with the 23223 and
        // 23224 code strings parsed to int for the reply.
        if (empty(refText)) {
            ErrorCodes.ErrorCode errOfflineRefTextContent = ErrorCodes.errOfflineRefTextContent;
            return err(Integer.parseInt(errOfflineRefTextContent.getCode()), errOfflineRefTextContent.getMsg());
        }
        if (refText.length() > getMaxChar(mode)) {
            ErrorCodes.ErrorCode errOfflineRefTextTooLong = ErrorCodes.errOfflineRefTextTooLong;
            return err(Integer.parseInt(errOfflineRefTextTooLong.getCode()), errOfflineRefTextTooLong.getMsg());
        }
        // The counters are reset and started is set before the native reset, so a failure must
        // clear started again below.
        audioLenInMs = 0;
        audioTooLongCalled = false;
        started = true;
        // The old id moves to prevTaskId before a fresh random one is made; both are static on
        // JNI, so all instances share them.
        JNI.prevTaskId = JNI.taskId;
        JNI.taskId = UUID.randomUUID().toString();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", mode);
            jsonObject.put("refText", refText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String string = JNI.resetSession(soe, context, indexPath, rootPath, threadNumber, auth, bestPronProtect, "pcm", refText, jsonObject.toString());
        int code = JSONUtils.getInt(string, "error_code");
        // Code -20101 from resetSession is handled like success, including starting the save when
        // needSave is set.
        if (code == 0 || code == -20101) { //忽略-20101错误
            if (needSave) {
                startListener.startSave();
            }
        } else {
            started = false;
            return err(code, JSONUtils.getString(string, "message"));
        }
        return err(0, "success");
    }

    String doSetData(SpeechEval soe, byte[] buffer, String rootPath, int threadNumber, SpeechEval.Mode mode, boolean needSave, SetDataListener setDataListener) {
        if (!started) {
            if (audioTooLongCalled) {
                return "";
            }
            setDataListener.invokeOrderError();
            return "";
        }
        // Audio is taken as 16 kHz, 16-bit mono, which is 32 bytes per millisecond; integer
        // division drops the remainder, so a 1920-byte chunk adds 60 ms and a 100-byte chunk adds
        // 3.
        audioLenInMs += (buffer.length / 32);//16khz,16bit: 每毫秒32字节
        boolean isTooLong = false;
        if (mode == SpeechEval.Mode.WORD) {
            isTooLong = audioLenInMs > TIME_WORD;
        } else if (mode == SpeechEval.Mode.SENTENCE) {
            isTooLong = audioLenInMs > TIME_SENTENCE;
        } else if (mode == SpeechEval.Mode.CHAPTER) {
            isTooLong = audioLenInMs > TIME_CHAPTER;
        }
        // With 60 ms chunks in WORD mode, 333 chunks reach 19980 ms and the 334th reaches 20040
        // ms, which trips the cap. That buffer is neither sent to the engine nor saved. Because
        // started stays true, each later buffer reports audioTooLong again until stop. Modes other
        // than the three above are never capped.
        if (isTooLong) {
            audioTooLongCalled = true;
            setDataListener.audioTooLong();
            return "";
        }
        String setData = JNI.setData(soe, rootPath, threadNumber, buffer);
        if (needSave) {
            setDataListener.saveAudio(buffer);
        }
        return setData;
    }

    void stop(SpeechEval soe, boolean needSave, String indexPath, int threadNumber, StopListener listener) {
        if (!started) {
            listener.invokeOrderError();
            return;
        }
        // Sending stops and saving closes before the engine is asked for the result; started is
        // cleared only after onResult, so a second stop reports an order error.
        listener.stopSending();
        if (needSave) {
            listener.stopSave();
        }
        String result = JNI.getResult(soe, indexPath, threadNumber);
        listener.onResult(result);
        started = false;
    }


    /**
     * Releases the session before the model, the reverse of initModel, and clears initSuccess so
     * the next initModel loads again; started is left unchanged.
     */
    void doFinish(SpeechEval soe, String indexPath, int threadNumber) {
        JNI.releaseSession(soe, indexPath, threadNumber);
        JNI.releaseModel(soe, indexPath, threadNumber);
        initSuccess = false;
    }


    interface StopListener {
        void stopSending();

        void onResult(String result);

        void stopSave();

        void invokeOrderError();
    }

    interface SetDataListener {
        void audioTooLong();

        void invokeOrderError();

        void saveAudio(byte[] buffer);
    }

    interface StartListener {
        void startSave();
    }


    /**
     * Character limits for refText per mode; any other mode gets 0, so start rejects every
     * non-empty text for it.
     */
    private int getMaxChar(SpeechEval.Mode mode) {
        if (mode == SpeechEval.Mode.WORD) {
            return 100;
        } else if (mode == SpeechEval.Mode.SENTENCE) {
            return 300;
        } else if (mode == SpeechEval.Mode.CHAPTER) {
            return 10000;
        } else {
            return 0;
        }
    }

    private boolean empty(String string) {
        return string == null || string.trim().length() == 0;
    }

    private String err(int code, String msg) {
        return err(code, msg, "");
    }

    /**
     * Every reply from this class uses this shape; type is empty except for initModel's model and
     * session failures.
     */
    private String err(int code, String msg, String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("msg", msg);
            jsonObject.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Returns the version field of the native reply, or an empty string if that field is missing
     * or the reply is not JSON.
     */
    static String getVersion() {
        String string = JNI.soeGetVersion();
        return JSONUtils.getString(string, "version");
    }

    /**
     * Reads the shared static id, so it reflects the latest start on any instance.
     */
    String getTaskId() {
        return JNI.taskId;
    }
}
