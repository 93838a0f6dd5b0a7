/*
 * Obtains and caches an access token for the speech evaluation service. A single shared Auth holds
 * the appId and appSecret. getToken checks the token JSON cached in SpUtils and either returns the
 * cached token or requests a new one by posting a timestamp and an HMAC signature; the reply is
 * saved together with the credentials it was fetched with. updateToken is the static entry point
 * and works only after getInstance has created the instance. When a cached token is near expiry, a
 * failed refresh is reported as a warning rather than an error.
 */
package com.selrarel.speech_eval_sdk.auth;

import android.content.Context;
import android.util.Base64;

import com.selrarel.speech_eval_sdk.Constants;
import com.selrarel.speech_eval_sdk.ErrorCodes;
import com.selrarel.speech_eval_sdk.HttpUtils;
import com.selrarel.speech_eval_sdk.SoeLog;
import com.selrarel.speech_eval_sdk.SpUtils;
import com.selrarel.speech_eval_sdk.SpeechEval;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth {

    /**
     * Shared by every static call and created by the first getInstance.
     */
    private static Auth instance;
    private String appId;
    private String appSecret;

    /**
     * Later calls return the existing instance and ignore their arguments; update is the way to
     * replace the credentials.
     */
    public static Auth getInstance(String appId, String appSecret) {
        if (instance == null) {
            instance = new Auth(appId, appSecret);
        }
        return instance;
    }

    private Auth(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public void update(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }


    /**
     * Always forces a network refresh and ignores any cached token.
     */
    public static void updateToken(Context context, final Auth.UpdateTokenListener callback) {
        updateToken(context, true, callback);
    }

    /**
     * Does nothing, and calls no callback, while no instance exists. A null callback drops
     * results, though logged errors still reach SoeLog.
     */
    public static void updateToken(Context context, boolean forceUpdate, final UpdateTokenListener callback) {
        if (instance == null) {
            return;
        }
        // instance is already non-null here, so this returns it unchanged.
        Auth auth = getInstance(instance.appId, instance.appSecret);
        auth.getToken(context, forceUpdate, new Callback() {

            @Override
            public void onGetToken(String json, String token) {
                if (callback == null) {
                    return;
                }
                callback.onResult(json);
            }


            @Override
            public void onError(String errorCode, String errorMsg) {
                if (callback == null) {
                    return;
                }
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onWarning(String code, String msg) {
                if (callback == null) {
                    return;
                }
                callback.onWarning(code, msg);
            }

            @Override
            public void logErrorMsg(String errorCode, String errorMsg) {
                SoeLog.onlineError(context, "", "", ErrorCodes.newError(errorCode, errorMsg));
            }

        });
    }


    /**
     * 获取token过期时间
     */
    public long getTokenExpireTime(Context context) {
        // Returns 0 when nothing is cached or the cached JSON has no data.expireTime. Otherwise it
        // returns the stored value, which isTokenExpired compares with the current time in
        // seconds.
        String tokenJson = SpUtils.get(context, "soe-token-json");
        if (tokenJson == null || tokenJson.trim().isEmpty()) {
            return 0;
        }
        try {
            JSONObject jsonObject = new JSONObject(tokenJson);
            return jsonObject.getJSONObject("data").getLong("expireTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 从网络获取最新的token
     */
    private void requestNewToken(final Context context, final String appId, final String appSecret, final OnGetToken callback) {
        // These checks fail synchronously, before any request is made.
        if (empty(appId) || empty(appSecret)) {
            callback.onError("-1", "appId/appSecret不能为空");
            return;
        }
        if (!HttpUtils.hasInternetPermission(context)) {
            ErrorCodes.ErrorCode errorCode = ErrorCodes.errLackInternetPermission;
            callback.onError(errorCode.getCode(), errorCode.getMsg());
            return;
        }
        if (!HttpUtils.isConnectedToInternet(context)) {
            ErrorCodes.ErrorCode errorCode = ErrorCodes.errNoInternetConnection;
            callback.onError(errorCode.getCode(), errorCode.getMsg());
            return;
        }
        // Seconds since the epoch. The same value is sent and signed, so the server can check one
        // against the other.
        long timestamp = System.currentTimeMillis() / 1000;
        JSONObject data = new JSONObject();
        try {
            data.put("timestamp", timestamp);
            data.put("signature", getSignature(appId, timestamp, appSecret));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {

            // The appId goes in the URL path; the body holds only the timestamp and the signature.
            HttpUtils.postJson(Constants.TOKEN_URL + "/" + appId, data.toString(), null, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ErrorCodes.ErrorCode errorCode = ErrorCodes.errGetTokenTimeout;
                    // A "failed to connect to" message, in either letter case, maps to
                    // errNoInternetConnection. Any other IO failure maps to errGetTokenTimeout.
                    if (e.getMessage() != null && e.getMessage().toLowerCase().contains("failed to connect to")) {
                        errorCode = ErrorCodes.errNoInternetConnection;
                    }
                    callback.onError(errorCode.getCode(), errorCode.getMsg());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Rsp rsp = new Rsp();
                    String json = response.body().string();
                    // The body and credentials are cached before the status is checked.
                    // isTokenExpired later compares the stored credentials with the current ones.
                    SpUtils.save(context, "soe-token-json", json);
                    SpUtils.save(context, "soe-app-id", appId);
                    SpUtils.save(context, "soe-app-secret", appSecret);

                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String status = jsonObject.getString("status");
                        String message = jsonObject.getString("message");
                        rsp.setStatus(status);
                        rsp.setMessage(message);
                        Rsp.DataBean dataBean = new Rsp.DataBean();
                        if (jsonObject.has("data")) {
                            // A data value of JSON null leaves the bean unfilled.
                            if (!jsonObject.get("data").toString().equals("null")) {
                                JSONObject dataJson = jsonObject.getJSONObject("data");
                                String appId = dataJson.getString("appId");
                                String token = dataJson.getString("token");
                                int expireTime = dataJson.getInt("expireTime");
                                int currentTime = dataJson.getInt("currentTime");
                                dataBean.setAppId(appId);
                                dataBean.setToken(token);
                                dataBean.setExpireTime(expireTime);
                                dataBean.setCurrentTime(currentTime);
                            }
                            rsp.setData(dataBean);
                            // Assigned whenever the reply has a data key, including the JSON-null
                            // case above.
                            SpeechEval.Params.token = dataBean.getToken();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only status "00000" counts as success. If parsing failed before the status
                    // was set, it stays null, and the else branch reports errGetTokenTimeout with
                    // the raw body appended.
                    boolean getTokenSuccess = "00000".equals(rsp.getStatus());
                    if (!getTokenSuccess) {
                        System.err.println(response);
                        String status = rsp.getStatus();
                        if (status != null) {
                            // Status codes are rewritten before reporting: "11106" is kept,
                            // "11108" becomes "11007" and any other becomes "11008". The server's
                            // message is passed on in each case.
                            switch (status) {
                                case "11106":
                                    break;
                                case "11108":
                                    rsp.setStatus("11007");

                                    break;
                                default:
                                    rsp.setStatus("11008");
                                    break;
                            }
                            callback.onError(rsp.getStatus(), rsp.getMessage());
                        } else {
                            ErrorCodes.ErrorCode errorCode = ErrorCodes.errGetTokenTimeout;
                            callback.onError(errorCode.getCode(), errorCode.getMsg() + ":" + json.trim());
                        }
                        return;
                    }


                    callback.onGetToken(json, rsp.getData().getToken());
                }
            });

        } catch (Exception e) {
            // An exception thrown while starting the request is only printed; the callback is not
            // called.
            e.printStackTrace();
        }
    }


    /**
     * 判断token是否过期：未获取过token、appId/appSecret有变化或已过期时返回EXPIRED，
     * 余留时间不足3600秒时返回FIVE_MINUTE_TO_EXPIRE，否则返回UNEXPIRED
     */
    private ExpireType isTokenExpired(Context context) {

        //获取缓存的token响应
        String tokenJson = SpUtils.get(context, "soe-token-json");
        if (tokenJson == null || tokenJson.trim().isEmpty()) {
            return ExpireType.EXPIRED;
        }
        // A token fetched with different credentials counts as expired, which forces a new
        // request.
        String lastAppId = SpUtils.get(context, "soe-app-id");
        String lastAppSecret = SpUtils.get(context, "soe-app-secret");

        //区分当前使用的appId/appSecret是否和最近一次获取token时的一致
        if (!(appId.equals(lastAppId) && appSecret.equals(lastAppSecret))) {
            return ExpireType.EXPIRED;
        }

        //判断token是否过期
        long currentTime = System.currentTimeMillis() / 1000;
        try {
            JSONObject jsonObject = new JSONObject(tokenJson);
            long expireTime = jsonObject.getJSONObject("data").getLong("expireTime");
            // With an expireTime of 10000: at 6000 the result is UNEXPIRED; at 7000 it falls
            // within the last 3600 seconds (from 6400) and gives FIVE_MINUTE_TO_EXPIRE; at 10000
            // or later it is EXPIRED. Cached JSON that cannot be parsed also counts as EXPIRED.
            if (currentTime >= expireTime) {
                return ExpireType.EXPIRED;
            } else if (currentTime >= expireTime - 3600) {
                return ExpireType.FIVE_MINUTE_TO_EXPIRE;
            } else {
                return ExpireType.UNEXPIRED;
            }
        } catch (JSONException e) {
            return ExpireType.EXPIRED;
        }
    }

    /**
     * The string "appId=<appId>&timestamp=<timestamp>" is passed with appSecret to
     * HmacSha1Signature, and the resulting bytes are Base64-encoded. Base64.DEFAULT ends its
     * output with a newline, which trim removes.
     */
    private String getSignature(String appId, long timestamp, String appSecret) {
        String signature = "appId=" + appId + "&timestamp=" + timestamp;
        return Base64.encodeToString(HmacSha1Signature.calculateRFC2104HMAC(signature, appSecret), Base64.DEFAULT).trim();
    }

    /**
     * Picks the source by expiry state: the cached token when unexpired, a network refresh
     * otherwise. forceUpdate overrides the computed state, though isTokenExpired still runs first.
     */
    public void getToken(final Context context, boolean forceUpdate, final Callback callback) {
        if (callback == null) {
            System.err.println("请传入callback.");
            return;
        }

        ExpireType expireType = isTokenExpired(context);
        if (forceUpdate) {
            expireType = ExpireType.EXPIRED;
        }
        switch (expireType) {
            case UNEXPIRED:
                getCacheToken(context, callback);
                break;
            case EXPIRED:
                requestNewToken(context, appId, appSecret, new OnGetToken() {
                    @Override
                    public void onGetToken(String json, String token) {
                        callback.onGetToken(json, token);
                    }


                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        callback.onError(errorCode, errorMsg);
                    }

                    @Override
                    public void logErrorMsg(String errorCode, String errorMsg) {
                        callback.logErrorMsg(errorCode, errorMsg);
                    }

                });
                break;
            // The cached token has not yet reached its expiry time, so a failed refresh goes to
            // onWarning, while a success still delivers the new token.
            case FIVE_MINUTE_TO_EXPIRE:
                requestNewToken(context, appId, appSecret, new OnGetToken() {
                    @Override
                    public void onGetToken(String json, String token) {
                        callback.onGetToken(json, token);
                    }


                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        callback.onWarning(errorCode, errorMsg);
                    }

                    @Override
                    public void logErrorMsg(String errorCode, String errorMsg) {
                        callback.logErrorMsg(errorCode, errorMsg);
                    }

                });
                break;
        }
    }


    /**
     * True for null, empty or whitespace-only strings.
     */
    private boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Reached only after isTokenExpired returned UNEXPIRED, so the cached JSON is non-empty and
     * has already parsed once. A missing token field is printed, and the callback is not called.
     */
    private void getCacheToken(Context context, final Callback callback) {
        String tokenJson = SpUtils.get(context, "soe-token-json");
        try {
            JSONObject jsonObject = new JSONObject(tokenJson);
            String token = jsonObject.getJSONObject("data").getString("token");
            callback.onGetToken(tokenJson, token);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    enum ExpireType {
        UNEXPIRED,//未过期
        EXPIRED,//已过期
        FIVE_MINUTE_TO_EXPIRE//即将在1小时内过期
    }

    public interface UpdateTokenListener {
        void onError(String code, String msg);

        void onWarning(String code, String msg);

        void onResult(String json);
    }

    /**
     * Callback for getToken. There, onWarning is used only for a failed refresh near expiry, and
     * onGetToken receives the full token JSON along with the token string.
     */
    public interface Callback {

        void logErrorMsg(String errorCode, String errorMsg);

        void onError(String errorCode, String errorMsg);

        void onWarning(String code, String msg);
        void onGetToken(String json, String token);
    }

    /**
     * Internal callback for requestNewToken. getToken adapts it to Callback and maps onError
     * differently depending on the expiry state.
     */
    private interface OnGetToken {

        void logErrorMsg(String errorCode, String errorMsg);


        void onError(String errorCode, String errorMsg);

        void onGetToken(String json, String token);
    }
}
