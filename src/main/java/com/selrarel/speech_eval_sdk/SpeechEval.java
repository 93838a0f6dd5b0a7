/*
 * Drives a speech-evaluation session against either a websocket service (SpeechEvalOnline) or a
 * local engine (SpeechEvalOffline), chosen on each call by params.online. Settings live in Params,
 * whose paramsJson carries mode, refText or answer. init obtains a token or an offline auth code
 * and loads the model; start checks the settings, resets per-task flags and opens the chosen
 * engine; audio then reaches feed either from the caller or from Recorder callbacks. stop, the
 * recorder's onStop or the response timer lead to a result, which is logged, optionally used to
 * rename the saved WAV, and handed to Listener, while engine error codes are mapped to ErrorCodes,
 * logged through SoeLog and reported as errors or warnings. The static startCalled flag is shared
 * by every instance and blocks a second start until stop, cancel or an error clears it.
 */
package com.selrarel.speech_eval_sdk;

import static com.selrarel.speech_eval_sdk.ErrorCodes.*;
import static com.selrarel.speech_eval_sdk.JSONUtils.getInt;
import static com.selrarel.speech_eval_sdk.JSONUtils.getString;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import androidx.core.app.ActivityCompat;

import com.selrarel.speech_eval_sdk.auth.Auth;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.java_websocket.enums.ReadyState;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音评测SDK。使用步骤：
 * <ol>
 * <li>创建实例：createInstance()</li>
 * <li>设置参数：setXxx()</li>
 * <li>设置监听器：setListener()</li>
 * <li>初始化（获取token等）：init()</li>
 * <li>开始评测：start()</li>
 * <li>（可能重复）录音：feed()</li>
 * <li>停止评测：stop()</li>
 * <li>收到结果/错误</li>
 * <li>释放资源：destroy()</li>
 * </ol>
 * 或：
 * <ol>
 * <li>创建实例：createInstance()</li>
 * <li>设置参数：setXxx()</li>
 * <li>设置监听器：setListener()</li>
 * <li>初始化（获取token等）：init()</li>
 * <li>创建录音器：createRecorder()</li>
 * <li>开始评测：start(recorder)</li>
 * <li>停止评测：stop()</li>
 * <li>收到结果/错误</li>
 * <li>释放资源：destroy()</li>
 * </ol>
 */
@SuppressWarnings("unused")
public class SpeechEval {
    // sdk版本号
    public static final String VERSION = "1.2.1.10";

    static {
        // Runs once when the class is initialised, before any constructor or static method of this
        // class; if the library cannot be found, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("speech-eval-sdk");
    }
    /**
     * Upper bounds on refText length in UTF-16 chars, applied by validRefTextLength: 100 for WORD,
     * 300 for SENTENCE, 10000 for CHAPTER.
     */
    static final int MAX_CHAR_WORD = 100;
    static final int MAX_CHAR_SENTENCE = 300;
    static final int MAX_CHAR_CHAPTER = 10000;
    /**
     * Static, so it is shared by every instance: start sets it, and stop, cancel, the error paths
     * and the recorder's onStop clear it. While it is true, start returns without calling its
     * listener.
     */
    static boolean startCalled = false;
    /**
     * The offline engine is created for each instance, but only one of the two engines is used,
     * depending on params.online at the moment of each call.
     */
    private final SpeechEvalOffline offline = new SpeechEvalOffline();
    /**
     * Field initialisers run before the constructor body, so the websocket listener is built while
     * listener is still null; it only reads listener when a callback fires.
     */
    private final SpeechEvalOnline online = new SpeechEvalOnline(this, getWsListener());
    /**
     * Per-instance settings that are read by both engines, by checkParams and by checkParamsJson;
     * checkParams may overwrite out-of-range values with defaults.
     */
    final Params params = new Params();
    /**
     * Set through setListener before start; most callback paths call it without a null check.
     */
    Listener listener;
    /**
     * Holds only the recorder returned by createRecorder; stopRecording and cancelRecording act on
     * this one and not on a different recorder passed to start(Recorder).
     */
    private Recorder recorder;
    /**
     * Output stream for the raw PCM file of the current task: opened by startSave, written by
     * saveAudio, then closed and converted to WAV by stopSave.
     */
    private FileOutputStream os;
    private File pcmFile;
    private boolean saveAudio = true;
    /**
     * Gates saveAudio and stopSave so they do nothing when startSave failed or never ran; start
     * resets it to false.
     */
    private boolean startSaveSuccess = false;
    private String audioSavePath = null;
    /**
     * Once set, results are dropped and onStartRecording is skipped; start and startRecording
     * reset it.
     */
    private boolean cancelCalled = false;
    /**
     * Ensures the audio-too-long error is reported at most once per task; start resets it.
     */
    protected boolean onAudioTooLongCalled = false;
    private final Context context;
    private String appId;
    private String taskId;
    private String appSecret;
    private final Handler handler;
    /**
     * Posted by doStop in offline mode. When it fires it reports errTimeout and sets timeout, so a
     * later offline result is dropped.
     */
    private final Runnable timeoutCallback;
    /**
     * True between the recorder's onStart and its onStop, or until an engine start fails;
     * cancelRecording only sets cancelCalled while it is true.
     */
    private boolean recorderStarted = false;
    /**
     * Offline auth code kept by offlineInit and passed to the offline engine on every start.
     */
    private String authCode;
    /**
     * Bytes handed to the offline engine since start; a zero count at doStop lets offlineOnResult
     * report errAudioEmpty instead of a low-volume warning.
     */
    private int dataLen;
    private boolean offLineAudioLengthZero;
    /**
     * True when audio comes from a Recorder. startSave, saveAudio and stopSave do nothing when it
     * is false, and stop and cancel choose their path from it.
     */
    private boolean useSdkRecorder;
    /**
     * Set when checkParams rejects the settings so that feed ignores audio; start resets it.
     */
    private boolean startError;
    private boolean renameWavFile;
    /**
     * Path of the last WAV written by stopSave, recorded only when renameWavFile is on; rename
     * reads it.
     */
    private String lastWavPath;
    /**
     * Set by the timeout callback; offlineOnResult checks it and skips delivering the result.
     */
    private boolean timeout;

    /**
     * Order of setup: delete old recordings, bind the handler, build the timeout callback, check
     * free space, then copy the model assets. The SetupListener gets "00000" once the copy step
     * has run, even if the copy threw IOException, and gets errNoEnoughSpace instead when space is
     * short; a null SetupListener skips both reports but not the work.
     */
    private SpeechEval(Context context, SetupListener listener) {
        this.context = context;
        clearAudioFiles();
        // The no-argument Handler binds to the Looper of the constructing thread, so the timeout
        // callback runs there; constructing on a thread without a Looper throws.
        handler = new Handler();
        timeoutCallback = () -> {
            // The error is reported only if a Listener has been set, but timeout is raised either
            // way so a late result is still suppressed.
            if (this.listener != null) onError(errTimeout);
            timeout = true;
        };
        // The threshold is 100,000,000 bytes of the data partition. When less is free, the
        // constructor returns before copying, so model/soe is not copied on this run.
        if (getFreeSpace() < 1e8) {
            if (listener == null) {
                return;
            }
            logOfflineError(errNoEnoughSpace, "", false);
            listener.finish(errNoEnoughSpace.getCode(), errNoEnoughSpace.getMsg());
            return;
        }
        try {
            // Copies the asset tree model/soe into the app's external files directory under
            // model/soe; files whose MD5 already matches are skipped.
            doCopy("model/soe", context.getExternalFilesDir(null).getPath() + File.separator + "model/soe");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (listener == null) {
            return;
        }
        listener.finish("00000", "success");
    }

    /**
     * Uploads pending logs and initialises the test log before building the instance; the
     * constructor then does disk work on the calling thread.
     */
    public static SpeechEval createInstance(Context context, SetupListener listener) {
        SoeLog.uploadLog(context);
        SoeTestLog.init(context);
        return new SpeechEval(context, listener);
    }

    /**
     * Only files directly in the external files directory that end in .wav or .pcm are checked.
     * The age in days comes from integer division, so a file 7.9 days old counts as 7 and is kept,
     * while one 8 days old is deleted.
     */
    private void clearAudioFiles() {
        // 清除7天以前的录音文件
        final File[] files = context.getExternalFilesDir(null).listFiles(f -> f.getName().endsWith(".wav") || f.getName().endsWith(".pcm"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            final long time = new Date().getTime();
            // Milliseconds are divided down to whole days; the result truncates toward zero.
            final long timePassed = (time - file.lastModified()) / 1000L / 3600L / 24L;
            if (timePassed > 7) {
                file.delete();
            }
        }
    }

    /**
     * Adapts websocket events to this instance: stores the task id, delivers results, and turns
     * errors into a stopped recording plus an error report.
     */
    private SpeechEvalOnline.WsListener getWsListener() {
        return new SpeechEvalOnline.WsListener() {
            @Override
            public void onStart(String taskId) {
                // From here on, getTaskId in online mode returns the id supplied by the online
                // engine instead of the UUID made in start.
                SpeechEval.this.taskId = taskId;
                listener.onWsStart(taskId);
            }

            @Override
            public void onResult(String result) {
                // A result that arrives after cancel is dropped entirely; renaming happens only
                // after delivery and only when renameWavFile is on.
                if (cancelCalled) return;
                SpeechEval.this.onResult(result, true);
                if (!renameWavFile) return;
                rename(result, true);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onWarning(String code, String msg) {
                onWarningOnline(code, msg);
            }

            @Override
            public void onError(String code, String msg) {
                // Stops the recorder, clears startCalled and cancels the timer before reporting,
                // so a failed task leaves nothing running.
                cancelRecording();
                setStartCalled(false);
                removeTimeoutCallback();
                // Code "23112" is reported as errOnlineTimeout; every other code and message is
                // passed through unchanged.
                if ("23112".equals(code)) {
                    onErrorOnline(errOnlineTimeout.getCode(), errOnlineTimeout.getMsg());
                } else {
                    onErrorOnline(code, msg);
                }
            }

        };
    }

    /**
     * Writes the static flag, so the change is seen by every instance.
     */
    void setStartCalled(boolean value) {
        startCalled = value;
    }

    /**
     * Routes by params.online at call time; the offline path also records whether online was set,
     * which is always false here.
     */
    void onError(ErrorCodes.ErrorCode error) {
        if (params.online) onErrorOnline(error);
        else onErrorOffline(error);
    }

    void onErrorOnline(String code, String msg) {
        onErrorOnline(newError(code, msg));
    }

    /**
     * Logs first, then notifies the listener, then clears startCalled so a new start is accepted.
     */
    void onErrorOnline(ErrorCodes.ErrorCode error) {
        logOnlineError(error);
        listener.onError(getTaskId(), error.getCode(), error.getMsg());
        setStartCalled(false);
    }

    void onErrorOffline(ErrorCodes.ErrorCode error) {
        logOfflineError(error, "", params.online);
        listener.onError(getTaskId(), error.getCode(), error.getMsg());
        setStartCalled(false);
    }

    /**
     * The log line carries detail in the form "apiName#code#msg", for example
     * "soe_set_data#-11003#<engine message>", while the listener only gets the mapped code and
     * message.
     */
    void onErrorOffline(ErrorCodes.ErrorCode error, String apiName, int errorCode, String msg) {
        logOfflineError(error, String.format(Locale.CHINA, "%s#%d#%s", apiName, errorCode, msg), params.online);
        listener.onError(getTaskId(), error.getCode(), error.getMsg());
        setStartCalled(false);
    }

    void onWarningOnline(ErrorCodes.ErrorCode warning) {
        onWarningOnline(warning.getCode(), warning);
    }

    /**
     * Builds a warning with the errOfflineParam code and a message suffixed with ":" and the
     * parameter name, then routes it by params.online.
     */
    private void warningOfflineParam(String name) {
        final ErrorCodes.ErrorCode warn = new ErrorCodes.ErrorCode(errOfflineParam.getCode(), errOfflineParam.getMsg() + ":" + name);
        if (params.online) onWarningOnline(warn.getCode(), warn);
        else onWarningOffline(warn.getCode(), warn);
    }

    private void warningOnlineParam(String name) {
        final ErrorCodes.ErrorCode warn = new ErrorCodes.ErrorCode(errOnlineParam.getCode(), errOnlineParam.getMsg() + ":" + name);
        if (params.online) onWarningOnline(warn.getCode(), warn);
        else onWarningOffline(warn.getCode(), warn);
    }

    /**
     * Wraps a raw code and message into an ErrorCode so the logging overload can record it.
     */
    private void onWarningOnline(String code, String msg) {
        onWarningOnline(code, newError(code, msg));
    }

    /**
     * The code passed to the listener can differ from warning's own code; the message always comes
     * from warning.
     */
    private void onWarningOnline(String code, ErrorCodes.ErrorCode warning) {
        SoeLog.onlineWarning(context, getTaskId(), getModule(), warning, params.online);
        listener.onWarning(getTaskId(), code, warning.getMsg());
    }

    private void onWarningOffline(ErrorCodes.ErrorCode warning) {
        SoeLog.offlineWarning(context, getTaskId(), getModule(), warning, params.online);
        listener.onWarning(getTaskId(), warning.getCode(), warning.getMsg());
    }

    private void onWarningOffline(String code, ErrorCodes.ErrorCode warning) {
        SoeLog.offlineWarning(context, getTaskId(), getModule(), warning, params.online);
        listener.onWarning(getTaskId(), code, warning.getMsg());
    }

    /**
     * Marks the task as cancelled so the eventual offline result is not delivered, then reports
     * errAudioTooLong once per task.
     */
    private void onAudioTooLongOffline() {
        if (onAudioTooLongCalled) return;
        cancelCalled = true;
        onAudioTooLongCalled = true;
        onErrorOffline(errAudioTooLong);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Public audio entry point. Audio is ignored after a failed parameter check, passed through
     * WavUtils.removeWavHeader, and dropped if nothing is left; the rest goes to the engine
     * selected by params.online. data must not be null.
     */
    public void feed(byte[] data) {
        if (startError) return;
        SoeTestLog.log("feed", "length:" + data.length);
        data = WavUtils.removeWavHeader(data);
        if (data.length == 0) return;
        if (params.online) online.setData(this, data, saveAudio);
        else offlineSetData(data);
    }

    /**
     * Counts bytes before the engine call, so dataLen grows even when the engine rejects the
     * chunk. An empty reply or error_code 0 means the chunk was accepted; any other code is mapped
     * and reported under the API name soe_set_data.
     */
    private void offlineSetData(byte[] data) {
        dataLen += data.length;
        final String setDataResult = offlineDoSetData(data);
        if (setDataResult.isEmpty()) return;
        final int errorCode = getInt(setDataResult, "error_code");
        if (errorCode == 0) return;
        final String msg = getString(setDataResult, "message");
        ErrorCodes.ErrorCode error = null;
        // -10005 is split by the engine's message text into two named errors; unmatched texts and
        // codes missing from the switch become generic errors built from the raw code and message.
        switch (errorCode) {
            case -32767:
                error = errInternalSetDataOutJsonSize;
                break;
            case -11003:
                error = errAudioTooLong;
                break;
            case -11002:
                error = errInternalSetDataParam;
                break;
            case -10005:
                if (msg.contains("Failed to set data to frontend"))
                    error = errInternalSetDataErr1;
                else if (msg.contains("Failed to calc prob"))
                    error = errInternalSetDataErr2;
                else
                    error = newError(errorCode, msg);
                break;
        }
        if (error == null) error = newError(errorCode, msg);
        onErrorOffline(error, "soe_set_data", errorCode, msg);
    }

    public boolean isSaveAudio() {
        return saveAudio;
    }

    public void setSaveAudio(boolean saveAudio) {
        this.saveAudio = saveAudio;
    }

    public String getAudioSavePath() {
        return audioSavePath;
    }

    public void setAudioSavePath(String audioSavePath) {
        this.audioSavePath = audioSavePath;
    }

    public boolean isRenameWavFile() {
        return renameWavFile;
    }

    public void setRenameWavFile(boolean rename) {
        this.renameWavFile = rename;
    }

    /**
     * Passes the external files directory, under which the constructor copied model/soe, together
     * with the configured sample rate and auth code.
     */
    private String OfflineInitModel(Context context, String dirPath, LangType langType, String authCode) {
        return offline.init(this, context, dirPath, langType, params.sampleRate, authCode);
    }

    /**
     * startSave is passed as a callback, so the offline engine decides when the PCM file for this
     * task is opened.
     */
    private String offlineStart() {
        return offline.start(this, context, authCode, params.langType, params.getMode(), params.looseness, params.scale, params.sampleRate, params.getRefText(), saveAudio, this::startSave);
    }

    private String offlineDoSetData(byte[] data) {
        // The listener lets the engine stop the task when audio is too long (report once, cancel
        // the timer, stop the recorder), hand chunks to the PCM file, or signal that setData came
        // before start.
        return offline.setData(this, data, params.langType, params.sampleRate, params.getMode(), saveAudio, new JNIImpl.SetDataListener() {
            @Override
            public void audioTooLong() {
                onAudioTooLongOffline();
                removeTimeoutCallback();
                stopRecording();
            }

            @Override
            public void saveAudio(byte[] data) {
                SpeechEval.this.saveAudio(data);
            }

            @Override
            public void invokeOrderError() {
                // When the SDK recorder drives the session, an order error is not reported to the
                // caller; only the timer is removed.
                if (!useSdkRecorder) {
                    onErrorOffline(newError(errInvokeOrder.getCode(), errInvokeOrder.getMsg() + ":setData前未调用start"));
                }
                removeTimeoutCallback();
            }
        });
    }

    private void offlineStop() {
        // The callbacks notify the listener that sending stopped, finish the WAV file, and deliver
        // the result with an optional rename.
        offline.stop(this, saveAudio, params.langType, params.sampleRate, new JNIImpl.StopListener() {
            @Override
            public void invokeOrderError() {
                if (!useSdkRecorder) {
                    onErrorOffline(newError(errInvokeOrder.getCode(), errInvokeOrder.getMsg() + ":stop前未调用start"));
                }
                removeTimeoutCallback();
            }

            @Override
            public void stopSending() {
                listener.onStopSending();
            }

            @Override
            public void stopSave() {
                SpeechEval.this.stopSave();
            }

            @Override
            public void onResult(String result) {
                offlineOnResult(result);
                if (!renameWavFile) return;
                rename(result, false);
            }
        });
    }

    /**
     * Reads overall and an optional refText from the result (offline results are nested under
     * "result") and renames lastWavPath to
     * "<count>-<refText>-<overall>-<yyyyMMdd-HHmmss>-online|offline.wav", where count is the
     * number of entries in the folder before renaming. For example, a folder holding 3 files with
     * refText "hello" and overall 85.5 gives "3-hello-85.5-<stamp>-offline.wav".
     */
    private void rename(String result, boolean online) {
        try {
            JSONObject json = new JSONObject(result);
            if (!online) json = json.getJSONObject("result");
            String refText = "";
            if (json.has("refText")) refText = json.getString("refText");
            final double overall = json.getDouble("overall");
            // Nothing is renamed unless stopSave recorded a path, which happens only in
            // SDK-recorder mode with renameWavFile on.
            if (lastWavPath == null) return;
            final File src = new File(lastWavPath);
            if (!src.exists()) return;
            final String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            final String name = (online ? src.getParentFile().list().length + "-" + refText + "-" + overall + "-" + timeStamp + "-" + "online" : src.getParentFile().list().length + "-" + refText + "-" + overall + "-" + timeStamp + "-" + "offline") + ".wav";
            final File dest = new File(src.getParentFile(), name);
            src.renameTo(dest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Online, it stops the websocket and reports onStopSending when the engine calls back.
     * Offline, it flags a zero-length task, arms the response timer for responseTimeout seconds
     * (15 gives 15000 ms), resets dataLen and stops the engine.
     */
    void doStop() {
        if (params.online) online.stop(this, () -> listener.onStopSending());
        else {
            if (dataLen == 0) {
                offLineAudioLengthZero = true;
            }
            final int responseTimeout = params.getResponseTimeout();
            // The timer is posted before offlineStop, so a result that arrives while offlineStop
            // runs still finds the callback for offlineOnResult to remove.
            handler.postDelayed(timeoutCallback, responseTimeout * 1000L);
            dataLen = 0;
            offlineStop();
        }
    }

    /**
     * Clears the task id and releases only the engine for the current params.online value.
     */
    public void destroy() {
        taskId = "";
        if (params.online) online.finish();
        else offline.finish(SpeechEval.this, params.langType, params.sampleRate);
    }

    /**
     * Stores the credentials, makes a fresh UUID task id and saves the app id before branching.
     * setOnline and setLangType must be called first, because the branch and the cached auth key
     * depend on them. The call blocks until the chosen init path finishes.
     */
    public ErrorCodes.ErrorCode init(String appId, String appSecret, String userId) {
        this.appId = appId;
        this.appSecret = appSecret;
        params.setUserId(userId);
        taskId = UUID.randomUUID().toString();
        SpUtils.save(context, "soe-app-id", appId);
        if (params.online) return createToken(appId, appSecret);
        else return offlineInit(appId, appSecret);
    }

    /**
     * Blocks the caller, polling every 100 ms, until one of the three init callbacks sets ret. A
     * warning also ends the wait and its code is returned as the result; an interrupt is printed
     * and the wait continues.
     */
    private ErrorCodes.ErrorCode createToken(String appId, String appSecret) {
        final ErrorCodes.ErrorCode[] ret = {null};
        online.init(context, this, appId, appSecret, new SpeechEvalOnline.InitListener() {
            @Override
            public void onError(String code, String msg) {
                ret[0] = newError(code, msg);
                onErrorOnline(ret[0]);
            }

            @Override
            public void onWarning(String code, String msg) {
                ret[0] = newError(code, msg);
                onWarningOnline(ret[0]);
            }

            @Override
            public void onGetToken(String token) {
                ret[0] = success;
                // The token is stored in a static field, so every instance and every Params object
                // sees it.
                Params.token = token;
            }
        });
        while (ret[0] == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ret[0];
    }

    /**
     * firstTry is false, so the cached auth code is skipped and the network request always runs,
     * optionally forced.
     */
    private void offlineRenew(String appId, String appSecret, boolean force, SpeechEvalAuth.RenewalListener listener) {
        onlineAuth(appId, appSecret, false, force, listener);
    }

    /**
     * Requires a cached auth code for the current langType and appId. The check response carries
     * either timestamp or error_code; only the codes -40005, -40010, -40001 and -40006 reach
     * onError, each as its named error.
     */
    private void getOfflineExpireTime(GetOfflineExpireTimeListener listener) {
        final String authCode = getAuthCode(params.langType);
        if (authCode == null || authCode.trim().isEmpty()) {
            final ErrorCodes.ErrorCode code = errInvalidAuth;
            listener.onError(code.getCode(), code.getMsg());
            return;
        }
        SpeechEvalAuth.check(this, context, authCode, response -> {
            try {
                final JSONObject json = new JSONObject(response);
                if (json.has("timestamp")) listener.onGetResult(json.getLong("timestamp"));
                else {
                    switch (json.getInt("error_code")) {
                        case -40005: {
                            final ErrorCodes.ErrorCode code = errInvalidTime;
                            listener.onError(code.getCode(), code.getMsg());
                            break;
                        }
                        case -40010: {
                            final ErrorCodes.ErrorCode code = errInvalidMachine;
                            listener.onError(code.getCode(), code.getMsg());
                            break;
                        }
                        case -40006:
                        case -40001: {
                            final ErrorCodes.ErrorCode code = errInvalidAuth;
                            listener.onError(code.getCode(), code.getMsg());
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * On a first try, a non-empty cached code for this langType and appId is returned as success
     * without any network call. Otherwise it requests a code and polls every 100 ms until a
     * callback sets err. A warning also ends the wait, leaving the returned authCode empty;
     * logErrorMsg only logs.
     */
    private OnlineAuthResult onlineAuth(String appId, String appSecret, boolean firstTry, boolean force, SpeechEvalAuth.RenewalListener listener) {
        if (firstTry) {
            final String cache = getAuthCode(params.langType);
            if (!cache.isEmpty()) return new OnlineAuthResult(cache, success);
        }
        final String[] authCode = {""};
        final ErrorCodes.ErrorCode[] err = {null};
        SpeechEvalAuth.onlineAuth(context, appId, appSecret, params.userId, new String[]{params.langType.value}, force, new SpeechEvalAuth.Listener() {

            @Override
            public void onError(String errorCode, String errorMsg) {
                final ErrorCodes.ErrorCode error = newError(errorCode, errorMsg);
                err[0] = error;
            }

            @Override
            public void onWarning(String errorCode, String errorMsg) {
                final ErrorCodes.ErrorCode warning = newError(errorCode, errorMsg);
                err[0] = warning;
            }

            @Override
            public void onAuth(String code) {
                authCode[0] = code;
                err[0] = success;
                // A successful code is cached under the same key that getAuthCode reads, so later
                // first tries skip the network.
                saveAuthCode(params.langType, appId, authCode[0]);
            }

            @Override
            public void logErrorMsg(String code, String msg) {
                final ErrorCodes.ErrorCode error = newError(code, msg);
                logOnlineError(error);
            }
        }, listener);
        while (err[0] == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        final OnlineAuthResult result = new OnlineAuthResult(authCode[0], err[0]);
        return result;
    }

    /**
     * The key has the form "online-auth-en-US-<appId>", one entry per language and app id.
     */
    private void saveAuthCode(LangType langType, String appId, String authCode) {
        final String key = "online-auth-" + langType.value + "-" + appId;
        final String value = authCode;
        SpUtils.save(context, key, value);
    }

    /**
     * Reads this.appId, so init must have stored the app id before this runs; init assigns it
     * before calling offlineInit.
     */
    private String getAuthCode(LangType langType) {
        return SpUtils.get(context, "online-auth-" + langType.value + "-" + this.appId);
    }

    /**
     * Three stages: obtain an auth code (cached or fetched), verify it with SpeechEvalAuth.check,
     * then load the model. The load reply's "code" is 0 on success and -90 for missing model or
     * config files; any other code is mapped according to whether "type" is "model" or "session".
     */
    private ErrorCodes.ErrorCode offlineInit(String appId, String appSecret) {
        ErrorCodes.ErrorCode error = null;
        final OnlineAuthResult ret = onlineAuth(appId, appSecret, true, false, null);
        // Auth failure is reported to the listener as an offline error and returned.
        if (!success.equals(ret.err)) {
            onErrorOffline(ret.err);
            return ret.err;
        }
        authCode = ret.authCode;
        ret.err = SpeechEvalAuth.check(this, context, ret.authCode, null);
        // A failed check is returned as it is, without a listener call from this method.
        if (!success.equals(ret.err)) return ret.err;
        final String initModelResult = OfflineInitModel(context, context.getExternalFilesDir(null).toString(), params.langType, ret.authCode);
        final int code = getInt(initModelResult, "code");
        if (code == 0) return success;
        if (code == -90) {
            onErrorOffline(errInitModel_ModelOrConfigFileDoseNotExist);
            return errInitModel_ModelOrConfigFileDoseNotExist;
        }
        String apiName = null;
        final String type = getString(initModelResult, "type");
        final String msg = getString(initModelResult, "msg");
        // Code -11000 means errInvalidModel for type "model" but
        // errInternalInitSessionModelNotLoaded for type "session"; codes not listed fall back to a
        // generic error.
        switch (type) {
            case "model":
                apiName = "soe_init_model";
                switch (code) {
                    case -40005:
                        error = errInvalidTime;
                        break;
                    case -40010:
                        error = errInvalidMachine;
                        break;
                    case -40001:
                    case -40006:
                        error = errInvalidAuth;
                        break;
                    case -32767:
                        error = errInitModelOutJsonSize;
                        break;
                    case -11002:
                        error = errInternalInitModelParamAbsent;
                        break;
                    case -10000:
                        error = errInitModel_ModelOrConfigFileDoseNotExist;
                        break;
                    case -11000:
                        error = errInvalidModel;
                        break;
                }
                break;
            case "session":
                apiName = "soe_init_session";
                switch (code) {
                    case -11002:
                        error = errInternalInitSessionParamAbsent;
                        break;
                    case -10002:
                        error = errInternalInitSessionExceedMax;
                        break;
                    case -11000:
                        error = errInternalInitSessionModelNotLoaded;
                        break;
                    case -32767:
                        error = errInitSessionOutJsonSize;
                        break;
                }
                break;
        }
        if (error == null) error = newError(code, msg);
        // apiName stays null when type is neither "model" nor "session", and then the error is
        // logged without the API detail.
        if (apiName == null) onErrorOffline(error);
        else onErrorOffline(error, apiName, code, msg);
        return error;
    }

    /**
     * 创建录音器
     * 如需手动创建录音器,请通过此方法构造,并确保在用户给予录音权限的情况下调用
     *
     * @return 录音器
     */
    public Recorder createRecorder() {
        // -1 is the value of PackageManager.PERMISSION_DENIED. The error is reported, but the
        // recorder is still created and returned; it is also kept in the recorder field for stop
        // and cancel.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == -1) {
            onError(errLackRecordingPermission);
        }
        return recorder = new Recorder(context);
    }

    /**
     * 开始评测,sdk仅在录音的情况下使用
     */
    public void start(Recorder customRecorder) {
        // Starts without an async listener; the recorder's onStart still runs the engine start.
        start(customRecorder, null);
    }

    /**
     * 开始评测,sdk仅在录音的情况下使用，异步回调结果
     */
    @SuppressWarnings("SameParameterValue")
    public void start(Recorder customRecorder, StartListener listener) {
        // Checks paramsJson before touching the recorder. The engine start is deferred until the
        // recorder reports onStart, which calls the private start with useSdkRecorder true.
        final ErrorCodes.ErrorCode error = checkParamsJson();
        if (error != null) {
            onStart(listener, error);
            return;
        }
        useSdkRecorder = true;
        startRecording(customRecorder, listener);
    }

    /**
     * Passes an empty listener because the private start calls listener.onStart without a null
     * check.
     */
    public void start() {
        start(error -> {
        });
    }

    public void start(StartListener listener) {
        start(false, listener);
    }

    /**
     * The order matters: paramsJson is checked first (errors reach the listener), then the
     * startCalled guard returns silently without calling the listener, then per-task flags reset
     * and a fresh UUID is made. In offline mode getTaskId reads the engine's id instead of this
     * UUID.
     */
    private void start(boolean useSdkRecorder, StartListener listener) {
        final ErrorCodes.ErrorCode error = checkParamsJson();
        if (error != null) {
            listener.onStart(error);
            return;
        }
        if (startCalled) {
            SoeTestLog.log("eval.start", "startCalled,return...");
            return;
        }
        setStartCalled(true);
        SoeTestLog.log("eval.start", "");
        this.useSdkRecorder = useSdkRecorder;
        // Each start gets a new task id, so errors and logs of successive tasks can be told apart
        // in online mode.
        taskId = UUID.randomUUID().toString();
        startSaveSuccess = false;
        onAudioTooLongCalled = false;
        cancelCalled = false;
        timeout = false;
        startError = false;
        if (params.online) onlineDoStart(listener);
        else offlineDoStart(listener);
    }

    /**
     * Path and parameter checks run before the websocket start; the online engine reports the
     * outcome through listener.
     */
    private void onlineDoStart(StartListener listener) {
        if (invalidAudioSavePathOrParams(listener)) return;
        online.start(this, context, listener);
    }

    /**
     * Runs the engine start first, then resets the byte count and the zero-length flag. Codes 0
     * and -20101 both count as success; every other code is mapped, logged under
     * soe_reset_session, and passed to the listener.
     */
    private void offlineDoStart(StartListener listener) {
        if (invalidAudioSavePathOrParams(listener)) return;
        final String result = offlineStart();
        dataLen = 0;
        offLineAudioLengthZero = false;
        final int code = getInt(result, "code");
        if (code != 0 && code != -20101) {
            ErrorCodes.ErrorCode error = null;
            final String msg = getString(result, "msg");
            switch (code) {
                case -32768:
                    error = errInternalResetSessionInvalidMode;
                    break;
                case -32767:
                    error = errInternalResetSessionOutJsonSize;
                    break;
                case -11000:
                    error = errInternalTextEmpty;
                    break;
                case -11003:
                    error = errInternalTextTooLong;
                    break;
                case -11002:
                    error = errInternalResetSessionInvalidParam;
                    break;
                case -10005:
                    error = errInitSession_InvalidModel;
                    break;
                case -40010:
                    error = errInvalidMachine;
                    break;
                case -40006:
                case -40001:
                    error = errInvalidAuth;
                    break;
                case -40005:
                    error = errInvalidTime;
                    break;
            }
            if (error == null)
                error = newError(code, msg);
            onErrorOffline(error, "soe_reset_session", code, msg);
            onStart(listener, error);
            return;
        }
        onStart(listener, success);
    }

    /**
     * A non-blank audioSavePath that names an existing directory is rejected, but only while
     * saveAudio is on; checkParams then runs. Only a parameter failure sets startError, and both
     * errors go through the offline reporting path whatever the mode.
     */
    private boolean invalidAudioSavePathOrParams(StartListener listener) {
        if (saveAudio && audioSavePath != null && audioSavePath.trim().length() != 0 && new File(audioSavePath).isDirectory()) {
            onErrorOffline(errInvalidAudioPath);
            onStart(listener, errInvalidAudioPath);
            return true;
        }
        final String checkResult = checkParams();
        if (!checkResult.isEmpty()) {
            startError = true;
            final ErrorCodes.ErrorCode error = newError(getString(checkResult, "code"), getString(checkResult, "msg"));
            onErrorOffline(error);
            onStart(listener, error);
            return true;
        }
        return false;
    }

    /**
     * The public start(Recorder) path passes a null listener, which makes this a no-op.
     */
    private void onStart(StartListener listener, ErrorCodes.ErrorCode error) {
        if (listener == null) return;
        listener.onStart(error);
    }

    /**
     * Returns "" when the settings pass, otherwise the string form of the error. Hard failures:
     * missing langType, sampleRate not 16000 (Params starts at 0, so setSampleRate(16000) is
     * required), and refText problems; offline CHAPTER and advanced modes are rejected last.
     * Out-of-range looseness (0–9), timeouts (5–60 s) and scale (1–100) only warn and reset to
     * defaults, so looseness 12 becomes 4. A refText failure returns before these resets run.
     */
    private String checkParams() {
        final int looseness = params.getLooseness();
        final int timeout = params.getResponseTimeout();
        final int connectTimeout = params.getConnectTimeout();
        final int scale = params.getScale();
        final int sampleRate = params.getSampleRate();
        if (params.getLangType() == null)
            return newErrorString(params.online ? errOnlineParamAbsent : errOfflineParamAbsent, "langType");
        if (sampleRate != 16000)
            return newError(params.online ? errOnlineParam : errOfflineParam, "sampleRate" + (params.online ? errOnlineParam : errOfflineParam).getMsg()).toString();
        if (params.online) {
            // Online advanced modes skip refText and only need a non-blank "mode"; a JSONException
            // there is printed and the check continues.
            if (!params.getMode().isAdvanced()) {
                final String refText = params.getRefText();
                if (refText != null) {
                    if (!validRefTextLength(refText, params.getMode()))
                        return newErrorString(errOnlineRefTextTooLong, null);
                }
            } else {
                final JSONObject paramsJson = params.getParamsJson();
                try {
                    if (paramsJson.getString("mode").trim().isEmpty())
                        return newErrorString(errOnlineParamAbsent, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Offline needs a refText that is non-null, not blank after trimming, and within the
            // length bound for its mode.
            final String refText = params.getRefText();
            if (refText == null) {
                return newErrorString(errOfflineRefTextContent, null);
            }
            if (isEmpty(refText)) {
                return newErrorString(errOfflineRefTextContent, null);
            } else {
                if (!validRefTextLength(refText, params.getMode()))
                    return newErrorString(errOfflineRefTextTooLong, null);
            }
        }
        if (looseness < 0 || looseness > 9) {
            if (params.online) warningOnlineParam("looseness");
            else warningOfflineParam("looseness");
            params.setLooseness(Params.DEFAULT_LOOSENESS);
        }
        if (timeout < 5 || timeout > 60) {
            if (params.online) warningOnlineParam("responseTimeout");
            else warningOfflineParam("responseTimeout");
            params.setResponseTimeout(Params.DEFAULT_TIMEOUT);
        }
        if (connectTimeout < 5 || connectTimeout > 60) {
            if (params.online) warningOnlineParam("connectTimeout");
            else warningOfflineParam("connectTimeout");
            params.setConnectTimeout(Params.DEFAULT_TIMEOUT);
        }
        if (scale < 1 || scale > 100) {
            if (params.online) warningOnlineParam("scale");
            else warningOfflineParam("scale");
            params.setScale(Params.DEFAULT_SCALE);
        }
        final Mode mode = params.getMode();
        // This runs after the soft resets, so those resets still apply when this check rejects the
        // mode.
        if (!params.online && mode != Mode.WORD && mode != Mode.SENTENCE) {
            return newErrorString(errOfflineParam, "mode暂不支持chapter");
        }
        return "";
    }

    /**
     * Measures UTF-16 chars of the untrimmed text. QA, TOPIC and RETELL fall through with a limit
     * of 0, so any non-empty text fails; a 150-char text fails in WORD and passes in SENTENCE.
     */
    private boolean validRefTextLength(String refText, Mode mode) {
        int maxLength = 0;
        switch (mode) {
            case WORD:
                maxLength = MAX_CHAR_WORD;
                break;
            case SENTENCE:
                maxLength = MAX_CHAR_SENTENCE;
                break;
            case CHAPTER:
                maxLength = MAX_CHAR_CHAPTER;
                break;
        }
        return refText.length() <= maxLength;
    }

    private boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Wires the recorder into the engine: onStart runs the engine start, getData feeds audio, and
     * onStop ends the task. The success field is shared by onStart and onStop, so onStop only ends
     * the engine task when onStart succeeded.
     */
    private void startRecording(Recorder customRecorder, StartListener startListener) {
        cancelCalled = false;
        customRecorder.start(new Recorder.Listener() {
            private boolean success = false;

            @Override
            public void onStart() {
                SoeTestLog.log("Recorder,onStart", "");
                recorderStarted = true;
                SpeechEval.this.start(true, error -> {
                    final String code = error.getCode();
                    if (startListener != null) startListener.onStart(error);
                    // Only the code "00000" counts as a successful start; on failure the recording
                    // is stopped right away.
                    if (!(success = code.equals("00000"))) {
                        recorderStarted = false;
                        stopRecording();
                    }
                    // After cancel the listener is not told that recording began, even if the
                    // start succeeded.
                    if (cancelCalled) return;
                    if (success) listener.onStartRecording(getTaskId());
                });
            }

            @Override
            public void onStop() {
                // This check runs in both modes: if the websocket never connected by the time
                // recording stops, it sets the online engine's send-and-stop flag.
                if (online.getReadyState() == ReadyState.NOT_YET_CONNECTED) {
                    online.setSendDataAndStop(true);
                }
                SoeTestLog.log("Recorder,onStop", "");
                // An unsuccessful start only clears the flags; doStop is skipped and the recorder
                // is not released.
                if (!success) {
                    setStartCalled(false);
                    recorderStarted = false;
                    return;
                }
                // Ends the engine task before clearing the flags, then releases the recorder that
                // was passed in.
                doStop();
                recorderStarted = false;
                setStartCalled(false);
                if (customRecorder != null) customRecorder.release();
            }

            @Override
            public void getData(byte[] buffer) {
                SoeTestLog.log("Recorder,getData", "length:" + buffer.length);
                // Audio is fed before being echoed to the listener, and volume is computed on the
                // same raw buffer, WAV header included if present.
                feed(buffer);
                if (listener != null) {
                    listener.onGetAudio(buffer);
                    final double volume = getVolume(buffer);
                    listener.onGetVolume(volume);
                }
            }
        });
    }

    /**
     * Reads the buffer as little-endian 16-bit samples, so it expects an even length. Negative
     * samples are folded with 0xffff - v (-1 becomes 0, -32768 becomes 32767). The sum is divided
     * by the byte count, which is twice the sample count; the result is 10·log10(1 + avg/2). With
     * every sample at 1000, avg is 500 and the result is 10·log10(251), about 24.0.
     */
    private double getVolume(byte[] buffer) {
        double sumVolume = 0.0;
        double db = 0.0F;
        double avgVolume = 0.0;
        for (int i = 0; i < buffer.length; i += 2) {
            int byte0 = (buffer[i] & 0x00ff);
            int byte1 = (buffer[i + 1] & 0x00ff);
            int temVolume = (byte1 << 8) + byte0;
            if (temVolume >= 32768) {
                temVolume = 0xffff - temVolume;
            }
            sumVolume = sumVolume + Math.abs(temVolume);
        }
        avgVolume = sumVolume / buffer.length;
        db = Math.log10(1 + avgVolume / 2) * 10;
        return db;
    }

    /**
     * Stopping the recorder leads to its onStop, which runs doStop when the start succeeded.
     */
    private void stopRecording() {
        if (recorder != null) recorder.stop();
    }

    /**
     * Cancels the timer and marks the task cancelled (only once recording has begun) before
     * stopping. The recorder's onStop still runs doStop, but the result is then dropped.
     */
    private void cancelRecording() {
        removeTimeoutCallback();
        if (recorderStarted) cancelCalled = true;
        if (recorder != null) recorder.stop();
    }

    /**
     * Only sets the flag; the engine task keeps running and its result is dropped when it arrives.
     */
    private void cancelSetData() {
        cancelCalled = true;
    }

    /**
     * Does nothing unless a start is active. In recorder mode it stops the recorder and lets
     * onStop run doStop; with manual feed it calls doStop directly.
     */
    public void stop() {
        if (!startCalled) return;
        setStartCalled(false);
        SoeTestLog.log("eval.stop", "");
        if (useSdkRecorder) stopRecording();
        else doStop();
    }

    /**
     * Clears the start flag unconditionally, even when no task is running.
     */
    public void cancel() {
        setStartCalled(false);
        if (useSdkRecorder) cancelRecording();
        else cancelSetData();
    }

    /**
     * Passing null removes every pending callback on this handler; the only thing this class posts
     * is the timeout.
     */
    private void removeTimeoutCallback() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Cancels the timer first. Codes 0 and -20100 are success; low volume and too-short audio
     * become warnings, and the result is still delivered; any other code reports an error and
     * delivers nothing.
     */
    private void offlineOnResult(String result) {
        removeTimeoutCallback();
        int errorCode = getInt(result, "error_code");
        if (errorCode != 0 && errorCode != -20100) {
            final String msg = getString(result, "message");
            ErrorCodes.ErrorCode error = null;
            switch (errorCode) {
                case -32768:
                    error = errInternalGetResultInvalidMode;
                    break;
                case -32767:
                    error = errInternalGetResultOutJsonSize;
                    break;
                case -11003:
                    error = errInternalTextTooLong;
                    break;
                case -11002:
                    error = errInternalGetResultParam;
                    break;
                case -11007:
                    error = errAudioTooShort;
                    break;
                case -11000:
                    error = errAudioVolumeTooLow;
                    break;
                case -10005:
                    // Same split by message text as offlineSetData, but mapped to the get-result
                    // variants.
                    if (msg.contains("Failed to set data to frontend"))
                        error = errInternalGetResultErr1;
                    else if (msg.contains("Failed to calc prob"))
                        error = errInternalGetResultErr2;
                    else
                        error = newError(errorCode, msg);
                    break;
            }
            // Unmapped codes are reported as errors built from the raw code and message, and no
            // result follows.
            if (error == null) {
                onErrorOffline(newError(errorCode, msg), "soe_get_result", errorCode, msg);
                return;
            }
            // 音量过低、音频过短、音频为空只作为警告，仍然返回结果
            if (error.equals(errAudioVolumeTooLow) && offLineAudioLengthZero) {
                // Low volume with zero bytes fed is reported as empty audio rather than as low
                // volume.
                onWarningOffline(errAudioEmpty.getCode(), errAudioEmpty);
            } else if (error.equals(errAudioVolumeTooLow) || error.equals(errAudioTooShort) || error.equals(errAudioEmpty)) {
                onWarningOffline(error.getCode(), error);
            } else {
                onErrorOffline(error, "soe_get_result", errorCode, msg);
                return;
            }
        }
        // The result is converted before the timeout and cancel checks, so conversion runs even
        // when the result will be dropped.
        final String resultInner = offline.convertResult(context, result, params, appId);
        if (timeout) return;
        if (!cancelCalled) onResult(resultInner, false);
    }

    /**
     * Offline results are logged with their mode, and the refText of every wordInfo entry of type
     * "oov" is also logged, joined with "|" (for example "foo|bar"). A JSON failure only skips the
     * logging; the listener always gets the result.
     */
    private void onResult(String result, boolean online) {
        if (!online) {
            try {
                final JSONObject json = new JSONObject(result);
                final JSONObject params = json.getJSONObject("params");
                final JSONObject request = params.getJSONObject("request");
                final String mode = request.getString("mode");
                logOfflineResult(mode, "normal", "");
                final JSONArray wordInfo = json.getJSONArray("wordInfo");
                final List<String> oov = new ArrayList<>();
                for (int i = 0; i < wordInfo.length(); i++) {
                    final JSONObject word = wordInfo.getJSONObject(i);
                    if ("oov".equals(word.getString("type"))) {
                        oov.add(word.getString("refText"));
                    }
                }
                if (!oov.isEmpty()) {
                    logOfflineResult(mode, "oov", String.join("|", oov));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        listener.onResult(result);
    }

    /**
     * The lower-case mode name from paramsJson, used as the module in every log entry.
     */
    private String getModule() {
        return params.getMode().toString();
    }

    /**
     * Only used with the SDK recorder. It creates a PCM file in the external files directory,
     * named by the current time down to milliseconds. If creation fails, errInvalidAudioPath is
     * reported and saving stays off for the task.
     */
    void startSave() {
        if (!useSdkRecorder) return;
        final String path = context.getExternalFilesDir(null).getPath();
        pcmFile = new File(path, new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.CHINA).format(new Date()) + ".pcm");
        try {
            pcmFile.createNewFile();
            os = new FileOutputStream(pcmFile);
        } catch (IOException e) {
            onError(errInvalidAudioPath);
            startSaveSuccess = false;
            return;
        }
        startSaveSuccess = true;
    }

    /**
     * Closes the PCM stream, then copies its bytes into a WAV file at audioSavePath or
     * "<taskId>.wav" in the external files directory, and deletes the PCM. Every exception is
     * printed and ends the step.
     */
    void stopSave() {
        if (!useSdkRecorder) return;
        if (!startSaveSuccess) return;
        try {
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            String savePath;
            if (audioSavePath == null || audioSavePath.trim().isEmpty()) {
                savePath = context.getExternalFilesDir(null).getPath() + "/" + getTaskId() + ".wav";
            } else {
                savePath = audioSavePath;
            }
            final RandomAccessFile wavHandler = WavUtils.fopen(savePath);
            if (!pcmFile.exists()) {
                WavUtils.fclose(wavHandler);
                return;
            }
            final FileInputStream fis = new FileInputStream(pcmFile);
            // The whole PCM file is read in one array sized from available().
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            wavHandler.write(data);
            WavUtils.fclose(wavHandler);
            pcmFile.delete();
            // Kept only when renaming is on, so rename finds the file it should rename.
            if (renameWavFile) lastWavPath = savePath;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed write stops the recorder, which leads through onStop to the normal stop path.
     */
    void saveAudio(byte[] audio) {
        if (!useSdkRecorder) return;
        if (!startSaveSuccess) return;
        try {
            os.write(audio);
        } catch (IOException e) {
            stopRecording();
        }
    }

    public void setLangType(LangType langType) {
        params.setLangType(langType);
    }

    public void setScale(int scale) {
        params.setScale(scale);
    }

    public int getScale() {
        return params.getScale();
    }

    /**
     * A value other than 16000 is reported through the online error path whatever the mode, and
     * the stored rate is left unchanged.
     */
    public void setSampleRate(int sampleRate) {
        if (sampleRate != 16000)
            onErrorOnline(newError(params.online ? errOnlineParam : errOfflineParam, "sampleRate" + (params.online ? errOnlineParam : errOfflineParam).getMsg()));
        else params.setSampleRate(sampleRate);
    }

    public void setLooseness(int looseness) {
        params.setLooseness(looseness);
    }

    public void setResponseTimeout(int timeout) {
        params.setResponseTimeout(timeout);
    }

    public void setConnectTimeout(int connectTimeout) {
        params.setConnectTimeout(connectTimeout);
    }

    public void setParamsJson(JSONObject paramsJson) {
        params.setParamsJson(paramsJson);
    }

    /**
     * Returns null when paramsJson is usable, otherwise an error that has already been reported
     * through onError. mode must be present and name a Mode case-insensitively, and offline only
     * WORD or SENTENCE are allowed. Online QA, TOPIC and RETELL need a non-empty "answer" array of
     * objects, each with a non-blank string "text"; all other cases need a non-blank refText
     * within its length limit. For example, {"mode":"qa","answer":[{"text":" "}]} fails at
     * answer[0].text.
     */
    private ErrorCodes.ErrorCode checkParamsJson() {
        final JSONObject paramsJson = params.getParamsJson();
        try {
            if (!paramsJson.has("mode")) {
                final ErrorCodes.ErrorCode error = newError(params.online ? errOnlineParamAbsent : errOfflineParamAbsent, "mode" + (params.online ? errOnlineParamAbsent : errOfflineParamAbsent).getMsg());
                onError(error);
                return error;
            }
            final String modeString = paramsJson.getString("mode");
            Mode mode = null;
            boolean valid = false;
            try {
                // An unknown name throws IllegalArgumentException from valueOf and is treated as
                // invalid.
                mode = Mode.valueOf(modeString.toUpperCase());
                // 离线只支持word和sentence
                valid = params.online || mode == Mode.WORD || mode == Mode.SENTENCE;
            } catch (IllegalArgumentException ignored) {
                valid = false;
            }
            if (valid) {
                valid = false;
                for (Mode value : Mode.values()) {
                    if (value.equals(mode)) {
                        valid = true;
                        break;
                    }
                }
            }
            if (!valid) {
                final ErrorCodes.ErrorCode error = newError(params.online ? errOnlineParam : errOfflineParam, "mode" + (params.online ? errOnlineParam : errOfflineParam).getMsg());
                onError(error);
                return error;
            }
            // Online WORD, SENTENCE and CHAPTER, and every offline mode, go to the refText branch.
            if (params.online && mode.isAdvanced()) {
                switch (mode) {
                    case RETELL:
                    case QA:
                    case TOPIC: {
                        // Each failure names the offending path, such as "answer" or
                        // "answer[2].text", in the error message.
                        if (!paramsJson.has("answer")) {
                            final ErrorCodes.ErrorCode error = newError(errOnlineParamAbsent, "answer" + errOnlineParamAbsent.getMsg());
                            onError(error);
                            return error;
                        }
                        final Object answer = paramsJson.get("answer");
                        if (!(answer instanceof JSONArray)) {
                            final ErrorCodes.ErrorCode error = newError(errOnlineParam, "answer" + errOnlineParam.getMsg());
                            onError(error);
                            return error;
                        }
                        final JSONArray array = (JSONArray) answer;
                        if (array.length() == 0) {
                            final ErrorCodes.ErrorCode error = newError(errOnlineParam, "answer" + errOnlineParam.getMsg());
                            onError(error);
                            return error;
                        }
                        for (int i = 0; i < array.length(); i++) {
                            final Object o = array.get(i);
                            if (!(o instanceof JSONObject)) {
                                final ErrorCodes.ErrorCode error = newError(errOnlineParam, "answer" + errOnlineParam.getMsg());
                                onError(error);
                                return error;
                            }
                            final JSONObject object = (JSONObject) o;
                            if (!object.has("text")) {
                                final ErrorCodes.ErrorCode error = newError(errOnlineParamAbsent, String.format(Locale.CHINA, "answer[%d].text", i) + errOnlineParamAbsent.getMsg());
                                onError(error);
                                return error;
                            }
                            final Object text = object.get("text");
                            if (!(text instanceof String)) {
                                final ErrorCodes.ErrorCode error = newError(errOnlineParam, String.format(Locale.CHINA, "answer[%d].text", i) + errOnlineParam.getMsg());
                                onError(error);
                                return error;
                            }
                            if (((String) text).trim().isEmpty()) {
                                final ErrorCodes.ErrorCode error = newError(errOnlineParam, String.format(Locale.CHINA, "answer[%d].text", i) + errOnlineParam.getMsg());
                                onError(error);
                                return error;
                            }
                        }
                        break;
                    }
                }
            } else {
                if (!paramsJson.has("refText")) {
                    final ErrorCodes.ErrorCode error = newError(params.online ? errOnlineParamAbsent : errOfflineParamAbsent, "refText" + (params.online ? errOnlineParamAbsent : errOfflineParamAbsent).getMsg());
                    onError(error);
                    return error;
                }
                // Length is measured after trimming here, while checkParams measures the untrimmed
                // text.
                final String refText = paramsJson.getString("refText").trim();
                if (refText.isEmpty()) {
                    final ErrorCodes.ErrorCode error = newError(params.online ? errOnlineParam : errOfflineParam, "refText" + (params.online ? errOnlineParam : errOfflineParam).getMsg());
                    onError(error);
                    return error;
                }
                if (!validRefTextLength(refText, mode)) {
                    final ErrorCodes.ErrorCode error = params.online ? errOnlineRefTextTooLong : errOfflineRefTextTooLong;
                    onError(error);
                    return error;
                }
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException becomes a generic parameter error, and paramsJson is printed to
            // stderr.
            final ErrorCodes.ErrorCode error = params.online ? newError(errOnlineParam, "paramsJson解析失败") : newError(errOfflineParam, "paramsJson解析失败");
            System.err.println(paramsJson);
            onError(error);
            return error;
        }
    }

    /**
     * Falls back to WORD when "mode" is missing; an unknown name throws IllegalArgumentException
     * from valueOf.
     */
    public Mode getMode() {
        try {
            return Mode.valueOf(params.getParamsJson().getString("mode").toLowerCase().toUpperCase());
        } catch (JSONException e) {
            e.printStackTrace();
            return Mode.WORD;
        }
    }

    public void setOnline(boolean online) {
        params.setOnline(online);
    }

    public boolean isOnline() {
        return params.isOnline();
    }

    /**
     * Lists the asset entries under source and opens each one as a file. If opening throws, the
     * entry is taken as a directory, created, and copied recursively. Existing target files with
     * the same MD5 are skipped, and everything else is overwritten.
     */
    private void doCopy(String source, String target) throws IOException {
        new File(target).mkdirs();
        final AssetManager assets = context.getAssets();
        final String[] files = assets.list(source);
        for (String file : files) {
            final String targetFilePath = target + File.separator + file;
            final String sourceFilePath = source + File.separator + file;
            // Asset paths are relative to the assets root, so the listed name must be prefixed
            // with source unless source is the root.
            if (!source.equals("")) file = sourceFilePath;
            final File potentialFile = new File(targetFilePath);
            try {
                final InputStream is = assets.open(file);
                if (potentialFile.isFile() && potentialFile.exists() && sameFile(potentialFile, is)) {
                    closeQuietly(is);
                    continue;
                }
                // copyAndClose closes both streams, so the asset stream opened above is not leaked
                // on this path.
                copyAndClose(is, new FileOutputStream(potentialFile));
            } catch (IOException e) {
                // 打开失败说明是目录，递归复制
                potentialFile.mkdir();
                doCopy(file, targetFilePath);
            }
        }
    }

    /**
     * Computes MD5 hex for both streams. Hashing consumes the asset stream, so reset rewinds it
     * for copyAndClose when the files differ; any IOException, including one from reset, makes the
     * result false and the file is recopied.
     */
    private boolean sameFile(File targetFile, InputStream assetStream) {
        try (FileInputStream targetStream = new FileInputStream(targetFile)) {
            final String assetFileSignature = new String(Hex.encodeHex(DigestUtils.md5(assetStream)));
            final String targetFileSignature = new String(Hex.encodeHex(DigestUtils.md5(targetStream)));
            assetStream.reset();
            return assetFileSignature.equals(targetFileSignature);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Ignores null and swallows any exception from close.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The finally block closes both streams even when the copy throws, and the exception still
     * propagates.
     */
    private static void copyAndClose(InputStream in, OutputStream out) throws IOException {
        try {
            copy(in, out);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then flushes.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        int maxSize = 1 << 10;
        byte[] bs = new byte[maxSize];
        int len;
        while (-1 != (len = in.read(bs))) {
            out.write(bs, 0, len);
        }
        out.flush();
    }

    /**
     * Available bytes on the data partition, computed as block size times available blocks; 4096 ×
     * 30000 = 122,880,000 passes the constructor's 1e8 check.
     */
    private long getFreeSpace() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long count = statFs.getAvailableBlocksLong();
        return blockSize * count;
    }

    /**
     * Online, this is the UUID made in start, or the id set by the websocket onStart; offline, the
     * id comes from the offline engine.
     */
    private String getTaskId() {
        if (params.isOnline()) return taskId;
        else return offline.getTaskId();
    }

    void logOnlineError(final ErrorCodes.ErrorCode error) {
        SoeLog.onlineError(context, getTaskId(), getModule(), error);
    }

    void logOfflineResult(String module, String service, String msg) {
        SoeLog.offlineResult(context, getTaskId(), module, service, msg);
    }

    void logOfflineError(final ErrorCodes.ErrorCode error, String msg, boolean online) {
        SoeLog.offlineError(context, getTaskId(), getModule(), msg, error, online);
    }

    /**
     * Same as the three-argument form with forceUpdate false.
     */
    public void update(boolean online, OnUpdateListener listener) {
        update(online, listener, false);
    }

    /**
     * Online, it refreshes the token through Auth and forwards warnings to onError. Offline, it
     * redoes the online auth for the current appId and langType, bypassing the cached code, with
     * forceUpdate passed on.
     */
    public void update(boolean online, OnUpdateListener listener, boolean forceUpdate) {
        if (online) {
            Auth.updateToken(context, new Auth.UpdateTokenListener() {

                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onWarning(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onResult(String json) {
                    listener.onResult(json);
                }
            });
        } else {
            offlineRenew(appId, appSecret, forceUpdate, new SpeechEvalAuth.RenewalListener() {

                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onResult(String result) {
                    listener.onResult(result);
                }
            });
        }
    }

    /**
     * Online, it reads the token expiry from Auth. Offline, it blocks, polling every 100 ms, until
     * onGetResult sets the timestamp; onError only prints and leaves ret unset.
     */
    public long getExpireTimestamp(boolean online) {
        if (online) {
            return Auth.getInstance(appId, appSecret).getTokenExpireTime(context);
        } else {
            final Long[] ret = {null};
            getOfflineExpireTime(new GetOfflineExpireTimeListener() {
                @Override
                public void onGetResult(long timestamp) {
                    ret[0] = timestamp;
                }

                @Override
                public void onError(String code, String msg) {
                    System.err.println(code);
                    System.err.println(msg);
                }
            });
            while (ret[0] == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return ret[0];
        }
    }

    /**
     * The value string, for example "en-US", is what goes into cache keys and auth requests.
     */
    public enum LangType {
        enUS("en-US");
        private final String value;

        LangType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * toString gives the lower-case name used in paramsJson and logs; valueOf needs the upper-case
     * name, so callers upper-case first.
     */
    public enum Mode {
        WORD,
        SENTENCE,
        CHAPTER,
        QA,
        TOPIC,
        RETELL;

        @Override
        public String toString() {
            return name().toLowerCase();
        }

        /**
         * These three modes take an "answer" array instead of refText and are only accepted
         * online.
         */
        public boolean isAdvanced() {
            return this == QA || this == TOPIC || this == RETELL;
        }
    }

    /**
     * Pairs an auth code with its outcome; err is not final so offlineInit can replace it with the
     * result of the check.
     */
    private static class OnlineAuthResult {
        private final String authCode;
        private ErrorCodes.ErrorCode err;

        public OnlineAuthResult(String authCode, ErrorCodes.ErrorCode err) {
            this.authCode = authCode;
            this.err = err;
        }

        @Override
        public String toString() {
            return "OnlineAuthResult{" +
                    "authCode='" + authCode + '\'' +
                    ", err=" + err +
                    '}';
        }
    }

    /**
     * Defaults: looseness 4, both timeouts 15 s, scale 100, en-US, online true, sampleRate 0, and
     * paramsJson {"mode":"word"}. The static fields are shared by all instances and are not part
     * of serialised state.
     */
    public static class Params implements Serializable {
        public static boolean productionEnvironment = true;
        public static String token = "";
        static final int DEFAULT_TIMEOUT = 15;
        private static final int DEFAULT_LOOSENESS = 4;
        private static final int DEFAULT_SCALE = 100;
        private int sampleRate;

        private int looseness = DEFAULT_LOOSENESS;
        private int connectTimeout = DEFAULT_TIMEOUT;
        private int responseTimeout = DEFAULT_TIMEOUT;
        private int scale = DEFAULT_SCALE;
        private LangType langType = LangType.enUS;
        private String userId = "";
        private boolean online = true;
        private JSONObject paramsJson = new JSONObject();

        public Params() {
            // Seeds mode so getMode works before setParamsJson is called; setParamsJson replaces
            // the whole object, so the new JSON must carry its own mode.
            jsonPut("mode", Mode.WORD.toString());
        }

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public int getLooseness() {
            return looseness;
        }

        public void setLooseness(int looseness) {
            this.looseness = looseness;
        }

        public int getResponseTimeout() {
            return responseTimeout;
        }

        public void setResponseTimeout(int responseTimeout) {
            this.responseTimeout = responseTimeout;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public int getScale() {
            return scale;
        }

        public void setScale(int scale) {
            this.scale = scale;
        }

        public LangType getLangType() {
            return langType;
        }

        public void setLangType(LangType langType) {
            this.langType = langType;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        /**
         * A missing mode yields "" and valueOf("") throws IllegalArgumentException.
         */
        public Mode getMode() {
            return Mode.valueOf(jsonGetString("mode").toUpperCase());
        }

        public String getRefText() {
            return jsonGetString("refText");
        }

        /**
         * Returns -1 for a missing key or a value that is not an int, after printing the
         * exception.
         */
        private int jsonGetInt(String key) {
            try {
                return paramsJson.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return -1;
        }

        /**
         * Returns "" for a missing key, which callers treat as absent or empty.
         */
        private String jsonGetString(String key) {
            try {
                return paramsJson.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        private void jsonPut(String key, String value) {
            try {
                paramsJson.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject getParamsJson() {
            return paramsJson;
        }

        /**
         * Keeps the caller's object itself, so later edits the caller makes to it are seen by the
         * checks.
         */
        public void setParamsJson(JSONObject paramsJson) {
            this.paramsJson = paramsJson;
        }

    }

    /**
     * onStartRecording, onGetAudio and onGetVolume fire only in recorder mode, and onWsStart only
     * online.
     */
    public interface Listener {
        void onWsStart(String taskId);

        void onWarning(String taskId, String code, String msg);

        void onResult(String result);

        void onGetAudio(byte[] audio);

        void onGetVolume(double volume);

        void onError(String taskId, String errorCode, String errorMessage);

        void onStartRecording(String taskId);

        void onStopSending();
    }

    /**
     * Receives success ("00000") or the error that stopped the start.
     */
    public interface StartListener {
        void onStart(ErrorCodes.ErrorCode error);
    }

    /**
     * Called from the constructor with "00000" and "success", or with the no-space error code and
     * message.
     */
    public interface SetupListener {
        void finish(String code, String msg);
    }

    public interface OnUpdateListener {
        void onError(String code, String msg);

        void onResult(String result);
    }

    /**
     * Exactly one of these is called for each expiry check, except for unmapped error codes, where
     * neither is.
     */
    private interface GetOfflineExpireTimeListener {
        void onGetResult(long timestamp);

        void onError(String code, String msg);
    }
}
