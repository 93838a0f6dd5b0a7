/*
 * Connects to the evaluation server over WebSocket and turns each JSON text message into a call on
 * a WsListener, chosen by header.name. It also tracks whether an evaluation is running:
 * EvaluationStarted sets the flag, and EvaluationCompleted or EvaluationError clears it. Sends are
 * dropped when the socket is not open. Below Android 7.0, the host name is checked after the
 * handshake instead of during it.
 */
package com.selrarel.speech_eval_sdk;

import android.os.Build;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class SoeWsClient extends WebSocketClient {
    /**
     * Read through isStarted. It is true from an EvaluationStarted message until an
     * EvaluationCompleted or EvaluationError message, and it keeps its value when the socket
     * closes.
     */
    private boolean started = false;
    private final SpeechEvalOnline.WsListener listener;

    /**
     * URI.create throws IllegalArgumentException on a malformed url. In Java-WebSocket, a timeout
     * of 0 or below turns off the lost-connection check.
     */
    public SoeWsClient(String url, Map<String, String> header, SpeechEvalOnline.WsListener listener, int connectionLostTimeoutToSeconds) {
        super(URI.create(url), header);
        this.setConnectionLostTimeout(connectionLostTimeoutToSeconds);
        this.listener = listener;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        // Below Android 7.0 the handshake checked no host name (see onSetSSLParameters), so the
        // server's certificate is checked against the host here, and a mismatch closes the socket.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && hasSSLSupport()
                && !HttpsURLConnection.getDefaultHostnameVerifier().verify(getURI().getHost(), getSSLSession())) {
            close();
        }
    }

    @Override
    protected void onSetSSLParameters(SSLParameters parameters) {
        // 针对对Android 7.0以下关闭SNI主机名检查
        try {
            // The super implementation calls SSLParameters.setEndpointIdentificationAlgorithm,
            // which exists only from API 24. Below that, the parameters are left unchanged and
            // onOpen checks the host name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                super.onSetSSLParameters(parameters);
            }
        }catch (Exception e){
            // If the super call throws, the exception is printed and the handshake goes on with
            // the parameters unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public void send(String text) {
        // Text sent before the connection opens or after it closes is dropped without logging and
        // is not queued, so it never reaches the library.
        if (!isOpen()||isClosed()) return;
        SoeTestLog.log("ws-send-text", text);
        super.send(text);
    }

    @Override
    public void send(byte[] data) {
        if (!isOpen()||isClosed()){
            SoeTestLog.log("ws-send-binary", "conn closed, return.");
            return;
        }
        // Only the length is logged, never the audio bytes.
        SoeTestLog.log("ws-send-binary", "length:" + data.length);
        super.send(data);
    }

    @Override
    public void onMessage(String text) {
        SoeTestLog.log("ws-getMessage", text);
        // 根据不同类型的消息回调不同的方法
        try {
            // For example, {"header":{"name":"EvaluationStarted","taskId":"t1"}} maps to index 0
            // and calls onStart("t1"). Messages without a "header" object are ignored.
            JSONObject obj = new JSONObject(text);
            if (obj.has("header")) {
                JSONObject header = obj.getJSONObject("header");
                String name = header.getString("name");
                int index;
                switch (name) {
                    case "EvaluationStarted":
                        index = 0;
                        break;
                    case "EvaluationResult":
                        index = 1;
                        break;
                    case "EvaluationCompleted":
                        index = 2;
                        break;
                    case "EvaluationWarning":
                        index = 3;
                        break;
                    case "EvaluationError":
                        index = 4;
                        break;
                    default:
                        // Unknown names map to -1, which matches no case below, so the message is
                        // dropped with no callback.
                        index = -1;
                }
                switch (index) {
                    case 0:
                        listener.onStart(header.getString("taskId"));
                        // The flag is set only after onStart returns. If "taskId" is missing,
                        // getString throws first and started stays false.
                        started = true;
                        break;
                    case 1:
                        // The listener receives the whole message, header included, re-serialised
                        // from the parsed object.
                        listener.onResult(obj.toString());
                        break;
                    case 2:
                        listener.onCompleted();
                        started = false;
                        break;
                    case 3:
                        // A warning leaves started unchanged, so the evaluation counts as still
                        // running.
                        String status = header.getString("status");
                        String statusText = header.getString("statusText");
                        listener.onWarning(status, statusText);
                        break;
                    case 4:
                        status = header.getString("status");
                        statusText = header.getString("statusText");
                        listener.onError(status, statusText);
                        started = false;
                        break;
                }
            }

        } catch (JSONException e) {
            // Malformed JSON or a missing "name", "status" or "statusText" ends handling here with
            // no listener call.
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Closing is only logged. The listener is not told, and started keeps its last value.
        SoeTestLog.log("ws-onClose", "code = " + code + ", reason = " + reason + ", remote = " + remote);
    }

    @Override
    public void onError(Exception e) {
        // Socket errors are logged but not passed to the listener.
        SoeTestLog.log("ws-onError", "msg:" + e.getMessage());
        e.printStackTrace();
    }
}
