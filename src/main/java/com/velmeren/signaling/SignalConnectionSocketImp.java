/*
 * Socket-based signaling connection: init copies the URL, event names, TLS flag, playback flag and
 * path from Params, and connect builds a websocket-only socket with automatic reconnection and one
 * listener per configured event. Every incoming event goes through onRecMsg, which maps lifecycle
 * events (connect, disconnect, reconnect, attempts, errors) to dedicated RoomListener callbacks
 * and turns all other events into room notifications, deduplicated by a "uuid" field unless in
 * playback mode. Acknowledgements of sent messages go through onResponse to onRoomResponse. Socket
 * access is serialized on mSocketLock, and init must run before connect because connect iterates
 * methods.
 */
package com.velmeren.signaling;

import android.content.Context;
import android.text.TextUtils;

import com.velmeren.room.TKRoomManagerImpl;
import com.velmeren.room.entity.TK_ROOM_TYPE;
import com.velmeren.signaling.io.tksocket.client.Ack;
import com.velmeren.signaling.io.tksocket.client.IO;
import com.velmeren.signaling.io.tksocket.client.Socket;
import com.velmeren.signaling.io.tksocket.emitter.Emitter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import thirdpatry.elvishew.xlog.XLog;
import thirdpatry.okhttp3.OkHttpClient;

/**
 * Socket 连接方式实现
 */
public class SignalConnectionSocketImp extends SignalConnection<SignalConnectionSocketImp.Params> {
    public static final String TAG = "SignalConnection";
    /**
     * Makes onRoomConnectionLost fire once per outage; reset by connect(), and by the connect and
     * disconnect events.
     */
    private boolean reconnectReported;
    /**
     * Shared by all instances and built once in the static initializer; used only when the
     * secure-socket flag is set.
     */
    private static OkHttpClient sOkHttpClient;
    public String connectionType;
    private RoomListener listener = null;
    /**
     * Guards mIo for connect, connected, close, disconnect and sendMessageToConnection.
     */
    private Object mSocketLock = new Object();
    private String mStrUrl;
    private String[] methods;
    private boolean userScureSocket = false;
    private boolean roomPlayback = false;

    /**
     * Default path, replaced by params.path in init.
     */
    private String path = "/socket.io";


    /**
     * 此处有监听信令
     */
    public static class Params extends SignalingParams {
        private String uri;
        private String[] methods;
        private boolean userScureSocket;

        private boolean roomPlayback;
        private String path;

        public Params(String uri, String[] methods, boolean userScureSocket, boolean roomPlayback, String path) {
            this.uri = uri;
            this.methods = methods;
            this.userScureSocket = userScureSocket;
            this.roomPlayback = roomPlayback;
            this.path = path;
        }
    }

    static {
        // Preparation failures are printed and swallowed so class loading itself never fails.
        try {
            // 获取https 安全请求socket

            prepareOkHttpClient();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void prepareOkHttpClient() throws GeneralSecurityException, IOException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust anchors.
        trustManagerFactory.init((KeyStore) null);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        // The builder takes both the socket factory and the matching X509 trust manager, so the
        // first manager from the same factory is cast and passed alongside.
        sOkHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0])
                .build();
    }

    private Socket mIo;

    @Override
    public void init(Context context, Params params, RoomListener listener) {
        mStrUrl = params.uri;
        this.listener = listener;
        methods = params.methods;
        userScureSocket = params.userScureSocket;
        roomPlayback = params.roomPlayback;
        path = params.path;
        connectionType = "signalConnection_velmeRen";
    }

    /**
     * A socket that exists but is not connected is closed and replaced by a new one. Only a live
     * connection makes this a no-op.
     */
    @Override
    public void connect() {
        if (connected()) {
            return;
        }

        // 连接地址为空
        if (TextUtils.isEmpty(mStrUrl)) {
            // Stack element 2 is the caller's frame, so the logged line number points at the
            // caller of connect.
            XLog.i("connect url =  null", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            return;
        }

        // A fresh connection starts with no loss reported yet.
        reconnectReported = false;
        IO.Options opt = new IO.Options();

        // Only the secure mode injects the shared client; otherwise the socket library's own
        // defaults are used.
        if (userScureSocket) {
            opt.callFactory = sOkHttpClient;
            opt.webSocketFactory = sOkHttpClient;
        }

        // Websocket is the only transport allowed.
        opt.transports = new String[]{"websocket"};

        opt.forceNew = false;
        // The socket retries on its own, surfacing reconnect_attempt and reconnect events to
        // onRecMsg.
        opt.reconnection = true;
        opt.path = path;

        synchronized (mSocketLock) {
            // The socket being replaced is closed, so it stops reconnecting and firing listeners.
            if (mIo != null) {
                mIo.close();
            }
            try {
                mIo = IO.socket(mStrUrl, opt);
                XLog.i("connect = url = " + mStrUrl + " opt = " + opt.path, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            } catch (URISyntaxException e) {
                // A malformed URL surfaces as an unchecked exception from connect.
                throw new RuntimeException(e);
            }

            // Listeners are attached before mIo.connect() so the initial connect event is already
            // routed to onRecMsg.
            for (int i = 0; i < methods.length; ++i) {
                mIo.on(methods[i], new ListenerEx(methods[i], onRecMsg));
            }

            mIo.connect();
        }
    }

    @Override
    public boolean connected() {
        synchronized (mSocketLock) {
            if (mIo != null) {
                return mIo.connected();
            }

            return false;
        }
    }

    @Override
    public void close() {
        synchronized (mSocketLock) {
            if (mIo != null) {
                mIo.close();
            }
        }
    }

    /**
     * Both overrides are intentionally empty for this connection type.
     */
    @Override
    public void destory() {

    }

    @Override
    public void getGroupOnlineMemberCount(OnlineMemberCountCallback callback) {

    }

    @Override
    public void disconnect() {
        synchronized (mSocketLock) {
            if (mIo != null) {
                mIo.disconnect();
            }
        }
    }

    @Override
    public void sendMessageToConnection(String event, Object userarg, Object... args) {
        synchronized (mSocketLock) {
            if (mIo != null) {
                // The caller's userarg goes into AckEx's object slot with its own userarg null; on
                // acknowledgement onResponse receives them in that order, so onRoomResponse gets
                // the caller's value third and null fourth.
                mIo.emit(event, args, new AckEx(event, userarg, null, onResponse));
            }
        }
    }

    @Override
    public String getConnectionType() {
        // Same constant that init stores in connectionType and that every listener callback
        // reports.
        return "signalConnection_velmeRen";
    }

    private interface SignalCall {
        void call(String event, Object... args);
    }

    private interface SignalAck {
        void call(String event, Object[] args, Object object, Object userarg);
    }

    /**
     * Binds the event name to the listener, since the emitter callback receives only the
     * arguments.
     */
    private class ListenerEx implements Emitter.Listener {

        public final SignalCall fn;
        public final String event;

        public ListenerEx(String event, SignalCall fn) {
            this.event = event;
            this.fn = fn;
        }

        @Override
        public void call(Object... args) {
            fn.call(this.event, args);
        }

    }

    /**
     * Carries event and caller data with an ack so the response can be matched to what was sent.
     */
    private class AckEx implements Ack {

        public final SignalAck fn;
        public final String event;
        public final Object userarg;
        public final Object object;

        public AckEx(String event, Object object, Object arg, SignalAck fn) {
            this.event = event;
            this.object = object;
            this.fn = fn;
            this.userarg = arg;
        }

        @Override
        public void call(Object... args) {
            fn.call(this.event, args, this.object, this.userarg);
        }
    }

    private SignalCall onRecMsg = new SignalCall() {
        @Override
        public void call(String event, Object... args) {

            if (listener != null) {

                if (event == "connect") {
                    reconnectReported = false;
                    listener.onRoomConnected("signalConnection_velmeRen");
                } else if (event == "disconnect") {
                    reconnectReported = false;
                    // IM 类型房间，断开socket
                    if (TK_ROOM_TYPE.isIMClass(TKRoomManagerImpl.getInstance().getRoomType())) {
                        disconnect();
                    }
                    // args[0] carries the disconnect reason; String.valueOf turns a null element
                    // into "null".
                    listener.onRoomDisconnected(String.valueOf(args[0]), "signalConnection_velmeRen");

                } else if (event == "reconnect") {
                    // For example, three reconnect events in one outage report the loss once; the
                    // next connect or disconnect event re-arms it.
                    if (reconnectReported) return;
                    reconnectReported = true;
                    listener.onRoomConnectionLost("signalConnection_velmeRen");

                } else if (event == "reconnect_attempt") {
                    listener.onRoomReconnectAttempt(args, "signalConnection_velmeRen");
                } else if (event == "connect_error" || event == "connect_timeout" || event == "error") {
                    // All three error event kinds share one callback and pass their raw arguments
                    // through.
                    listener.onRoomConnectionError(args, "signalConnection_velmeRen");
                } else {

                    // 回放不过滤 消息
                    if (!roomPlayback) {
                        /**
                         * 添加 uuid缓存 过滤事件消息
                         */
                        if (args.length > 0 && args[0] instanceof JSONObject) {
                            // Only a JSON object first argument with a "uuid" key is deduplicated;
                            // other payloads always pass.
                            JSONObject jsonObject = (JSONObject) args[0];
                            if (jsonObject.has("uuid")) {
                                String uuid = jsonObject.optString("uuid");

                                // Example: two messages with uuid "a": the first is cached and
                                // forwarded, the second returns here. An empty uuid never matches,
                                // so it is always forwarded.
                                if (!TextUtils.isEmpty(uuid) && cacheMap.containsKey(uuid)) {
                                    return;
                                }
                                cacheMap.put(uuid, uuid);
                            }
                        }
                    }

                    listener.onRoomNotification(event, args, "signalConnection_velmeRen", false);
                }

            }
        }
    };

    private SignalAck onResponse = new SignalAck() {
        @Override
        public void call(String event, Object[] args, Object arg, Object userarg) {
            // With no listener set, acknowledgements are silently discarded.
            if (listener != null) {
                listener.onRoomResponse(event, args, arg, userarg, "signalConnection_velmeRen");
            }
        }
    };

}
