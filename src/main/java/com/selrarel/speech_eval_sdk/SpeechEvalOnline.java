/*
 * Runs one online speech evaluation over a websocket. start reuses or refreshes the token through
 * Auth, initializes Opus and connects; a polling thread then sends the StartEvaluation message
 * once the socket opens and arms a connect timer on the main-thread handler. setData buffers raw
 * audio in saveData and, once the client is open and started, sends it as Opus-encoded 1920-byte
 * chunks. stop flushes the rest, sends StopEvaluation and arms a response timer. Server events
 * arrive through the wrapped WsListener, which cancels pending timers and forwards them to the
 * caller until a timer fires and sets timeout.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.selrarel.libopus.Opus;
import com.selrarel.speech_eval_sdk.auth.Auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.enums.ReadyState;
import org.json.JSONException;
import org.json.JSONObject;

class SpeechEvalOnline {
    /**
     * Raw audio not yet sent. setData appends to it even before the socket is ready, and sendPkt
     * replaces it with the unsent tail after each chunk.
     */
    private List<Byte> saveData = new ArrayList<>();
    private final WsListener listener;
    /**
     * Set by any server error. Each timer runnable checks it, so an error already reported by the
     * server is not followed by a timeout error.
     */
    private boolean onErrorCalled;
    /**
     * Bound to the main looper, so timer runnables run on the main thread even when posted from
     * the polling thread; removeCallbacksAndMessages(null) cancels whichever timer is pending.
     */
    private Handler handler;
    private SoeWsClient client;
    private boolean startSent;
    /**
     * Set when a connect or response timer fires. From then on the wrapped listener forwards no
     * event, and start clears it for the next session.
     */
    private boolean timeout;
    /**
     * When true, the server's start acknowledgement triggers speechEval.doStop at once.
     */
    private boolean sendDataAndStop;

    SpeechEvalOnline(SpeechEval speechEval, WsListener outerListener) {
        // Wraps the caller's listener so that server events can cancel timers and be suppressed
        // after a timeout.
        listener = new WsListener() {
            @Override
            public void onStart(String startMsg) {
                if (timeout) {
                    return;
                }
                outerListener.onStart(startMsg);
                // Cancels the connect timer posted after the start message was sent, before a
                // deferred stop arms the response timer.
                handler.removeCallbacksAndMessages(null);
                if (sendDataAndStop) {
                    speechEval.doStop();
                }
            }

            @Override
            public void onResult(String msg) {
                if (timeout) {
                    return;
                }
                try {
                    JSONObject result = new JSONObject(msg);
                    // Cancels the response timer only once the message parses as JSON. A reply
                    // without a payload field throws after this point and is printed instead of
                    // forwarded.
                    handler.removeCallbacksAndMessages(null);
                    String payload = result.getString("payload");
                    outerListener.onResult(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCompleted() {
                if (timeout) {
                    return;
                }
                outerListener.onCompleted();
            }

            @Override
            public void onWarning(String code, String msg) {
                if (timeout) {
                    return;
                }
                outerListener.onWarning(code, msg);
            }

            @Override
            public void onError(String code, String msg) {
                // Recorded before the timeout check, so pending timers still see the error even
                // when forwarding is suppressed.
                onErrorCalled = true;
                handler.removeCallbacksAndMessages(null);
                if (timeout) {
                    return;
                }
                outerListener.onError(code, msg);
            }
        };
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Fetches a token for appId and appSecret and relays the outcome to the InitListener; failures
     * are also logged through speechEval.
     */
    void init(final Context context, final SpeechEval speechEval, String appId, String appSecret, final InitListener listener) {
        //请求token
        SpeechEvalAuth.createToken(context, speechEval, appId, appSecret, new SpeechEvalAuth.Listener() {
            @Override
            public void onError(String errorCode, String msg) {
                listener.onError(errorCode, msg);
            }

            @Override
            public void onWarning(String warnCode, String msg) {
                listener.onWarning(warnCode, msg);
            }

            @Override
            public void onAuth(String json) {
                listener.onGetToken(json);
            }

            @Override
            public void logErrorMsg(String errorCode, String errorMsg) {
                speechEval.logOnlineError(ErrorCodes.newError(errorCode, errorMsg));
            }
        });
    }


    /**
     * Resets per-session state, then asks Auth for a token without forcing a refresh, so a cached
     * unexpired token is reused. Only onResult goes on to open the socket; on an error or a
     * warning, speechEval is told, the code is passed to the listener's onStart, and no connection
     * is made.
     */
    void start(SpeechEval speechEval, final Context context, final SpeechEval.StartListener listener) {
        timeout = false;
        onErrorCalled = false;
        // Drops audio left from an earlier session so it is not sent ahead of the new recording.
        saveData.clear();
        Auth.updateToken(context, false, new Auth.UpdateTokenListener() {
            @Override
            public void onError(String errorCode, String msg) {
                ErrorCodes.ErrorCode errorCode1 = ErrorCodes.newError(errorCode, msg);
                speechEval.onErrorOnline(errorCode1);
                if (listener == null) {
                    return;
                }
                listener.onStart(errorCode1);
            }

            @Override
            public void onWarning(String warnCode, String msg) {
                ErrorCodes.ErrorCode warnCode1 = ErrorCodes.newError(warnCode, msg);
                speechEval.onWarningOnline(warnCode1);
                if (listener == null) {
                    return;
                }
                listener.onStart(warnCode1);
            }

            @Override
            public void onResult(String json) {
                // Opus is initialized here and released at the end of stop, so encoding is only
                // used between these two calls.
                Opus.init();
                speechEval.startSave();
                startWebSocket(context, speechEval, listener);
            }
        });
    }


    /**
     * Builds the auth and device headers and connects, then polls the ready state every 10 ms on a
     * new thread until the socket either opens or closes.
     */
    private void startWebSocket(final Context context, final SpeechEval speechEval, final SpeechEval.StartListener listener) {

        SpeechEval.Params params = speechEval.params;
        startSent = false;
        sendDataAndStop = false;
        Map<String, String> httpHeaders = new HashMap<>();
        // Reads the static token that Auth stores after a successful token request.
        httpHeaders.put("Authorization", "Bearer " + SpeechEval.Params.token);
        httpHeaders.put("sdk", "Android");
        httpHeaders.put("version", "1.2.1.10");
        httpHeaders.put("os", "Android " + Build.VERSION.RELEASE);
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        httpHeaders.put("deviceId", id);

        String uri = Constants.getWsUrl(params.getLangType(), params.getMode());
        client = new SoeWsClient(uri, httpHeaders, this.listener, params.getConnectTimeout());
        client.connect();
        // The loop runs on its own thread so the caller is not blocked while waiting for the
        // connection outcome.
        new Thread(() -> {
            while (true) {
                ReadyState readyState = client.getReadyState();
                switch (readyState) {
                    case NOT_YET_CONNECTED:
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case OPEN:
                        // Keeps the start message from being sent twice on the same connection.
                        if (startSent) {
                            return;
                        }
                        // 发送开始信令
                        String startJson = getStartJson(params);
                        client.send(startJson);
                        // Connect timer: unless a server error arrived first, reports
                        // errWsConnFail and sets timeout. The server's start acknowledgement
                        // cancels it.
                        final Runnable runnable = () -> {
                            if (onErrorCalled) {
                                return;
                            }
                            speechEval.onErrorOnline(ErrorCodes.errWsConnFail);
                            timeout = true;
                        };
                        // The timeout is treated as seconds; for example, 5 gives a 5000 ms delay.
                        handler.postDelayed(runnable, params.getConnectTimeout() * 1000L);
                        startSent = true;
                        if (listener != null) {
                            // Success here means only that the start message was sent, not that
                            // the server accepted it.
                            listener.onStart(ErrorCodes.success);
                        }
                        return;
                    case CLOSED:
                    case CLOSING:
                        // speechEval is always notified, the listener only when one was passed.
                        if (listener != null) {
                            listener.onStart(ErrorCodes.errWsConnFail);
                        }
                        speechEval.onErrorOnline(ErrorCodes.errWsConnFail);
                        return;
                }
            }
        }).start();
    }

    void finish() {
    }

    /**
     * Always buffers the data, optionally saving it through speechEval. Audio that arrives before
     * the socket is open and started stays queued and goes out with the next call that finds the
     * client ready.
     */
    void setData(SpeechEval speechEval, byte[] data, boolean save) {
        SoeTestLog.log("online,setData", "length:" + data.length);
        if (save) {
            speechEval.saveAudio(data);
        }
        for (byte b : data) {
            saveData.add(b);
        }
        if (client == null
                || client.getReadyState() == ReadyState.NOT_YET_CONNECTED
                || !client.isOpen()
                || !client.isStarted()) {
            return;
        }
        sendPkt(speechEval);
    }

    /**
     * Sends whole 1920-byte chunks and keeps any shorter tail for later. For example, 4000
     * buffered bytes produce two encoded packets (3840 bytes in all) and leave 160 bytes in
     * saveData.
     */
    private void sendPkt(SpeechEval speechEval) {
        while (saveData.size() >= 1920) {
            byte[] realData = new byte[1920];
            for (int i = 0; i < realData.length; i++) {
                realData[i] = saveData.get(i);
            }
            List<Byte> tmp = new ArrayList<>(saveData.size() - realData.length);
            for (int i = realData.length; i < saveData.size(); i++) {
                tmp.add(saveData.get(i));
            }
            saveData = tmp;
            byte[] encode = Opus.encode(realData);
            // The open check comes after the chunk is removed and encoded, so that chunk is
            // dropped with the rest if the socket has closed. The lost-connection error is
            // reported only when the client had started.
            if (!client.isOpen()) {
                saveData.clear();
                if (client.isStarted()) {
                    speechEval.onErrorOnline(ErrorCodes.errWsConnLost);
                }
                break;
            }
            client.send(encode);
        }
    }

    /**
     * Returns null until startWebSocket has created a client.
     */
    public ReadyState getReadyState() {
        if (client != null) {
            return client.getReadyState();
        } else {
            return null;
        }
    }

    public void setSendDataAndStop(boolean sendDataAndStop) {
        this.sendDataAndStop = sendDataAndStop;
    }

    /**
     * Sends full chunks first, then the remaining tail as one last packet, then StopEvaluation, so
     * the server has all audio before the stop message. With no client it returns without calling
     * the listener; every other path calls onStopSending and releases Opus.
     */
    void stop(SpeechEval speechEval, StopListener listener) {
        if (client == null) {
            return;
        }
        // A closed socket ends the session here: buffered audio is dropped and saving stops.
        if (!client.isOpen()) {
            saveData.clear();
            if (client.isStarted()) {
                speechEval.onErrorOnline(ErrorCodes.errWsConnLost);
            }
            speechEval.stopSave();
            listener.onStopSending();
            Opus.release();
            return;
        }

        sendPkt(speechEval);
        // The tail is shorter than 1920 bytes and is encoded as a single packet, such as the 160
        // bytes left in the sendPkt example.
        if (saveData.size() > 0) {
            byte[] info = new byte[saveData.size()];

            for (int i = 0; i < saveData.size(); i++) {
                info[i] = saveData.get(i);
            }
            byte[] encode = Opus.encode(info);
            if (!client.isOpen()) {
                saveData.clear();
                if (client.isStarted()) {
                    speechEval.onErrorOnline(ErrorCodes.errWsConnLost);
                }
                speechEval.stopSave();
                listener.onStopSending();
                Opus.release();
                return;
            }
            client.send(encode);
            saveData.clear();
        }
        speechEval.stopSave();
        String stopJson = getStopJson();
        client.send(stopJson);
        int responseTimeout = speechEval.params.getResponseTimeout();
        // Response timer: unless a server error arrived first, it reports errResponseTimeout after
        // responseTimeout seconds. The first result that parses as JSON cancels it.
        final Runnable runnable = () -> {
            if (onErrorCalled) {
                return;
            }
            speechEval.onErrorOnline(ErrorCodes.errResponseTimeout);
            timeout = true;
        };
        handler.postDelayed(runnable, responseTimeout * 1000L);
        listener.onStopSending();
        Opus.release();
    }


    /**
     * On JSONException the stack trace is printed and the object built so far is returned as the
     * message.
     */
    String getStartJson(SpeechEval.Params params) {
        JSONObject object = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StartEvaluation");
            JSONObject payload = new JSONObject();
            payload.put("langType", params.getLangType().getValue());
            payload.put("format", "opus_raw");
            payload.put("sampleRate", params.getSampleRate());
            payload.put("connectTimeout", params.getConnectTimeout());
            payload.put("responseTimeout", params.getResponseTimeout());
            payload.put("looseness", params.getLooseness());
            payload.put("scale", params.getScale());
            payload.put("userId", params.getUserId());
            payload.put("params", params.getParamsJson());
            object.put("header", header);
            object.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Builds a header-only StopEvaluation message with no payload.
     */
    String getStopJson() {
        JSONObject stop = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StopEvaluation");
            stop.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stop.toString();
    }

    interface InitListener {
        void onError(String errorCode, String msg);

        void onWarning(String warnCode, String msg);

        void onGetToken(String json);
    }

    interface StopListener {
        void onStopSending();

    }


    /**
     * Implemented by the wrapper built in the constructor, which is the listener handed to
     * SoeWsClient.
     */
    interface WsListener {
        void onStart(String json);

        void onResult(String json);

        void onCompleted();

        void onWarning(String warnCode, String msg);

        void onError(String errorCode, String msg);
    }

}
