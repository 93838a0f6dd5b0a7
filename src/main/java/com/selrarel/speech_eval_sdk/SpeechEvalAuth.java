/*
 * Authorizes the SDK in three ways. onlineAuth posts a signed JSON request and reports either the
 * returned auth code or a mapped error through Listener, and also through RenewalListener when one
 * is given. check runs the native doCheck synchronously and turns its error_code into an
 * ErrorCodes value. createToken hands token retrieval to Auth and maps its callbacks onto
 * Listener. Validation, permission and connectivity failures are all reported through the same
 * listeners before any request is made.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.util.Base64;

import com.selrarel.speech_eval_sdk.auth.Auth;
import com.selrarel.speech_eval_sdk.auth.HmacSha1Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechEvalAuth {

    /**
     * Receives the outcome of onlineAuth or createToken. logErrorMsg carries the raw failure text,
     * which is kept apart from the message passed to onError.
     */
    interface Listener {
        void onAuth(String newCode);

        void onError(String code, String msg);

        void onWarning(String code, String msg);

        void logErrorMsg(String code, String errMsg);
    }

    /**
     * Optional second receiver in onlineAuth. It gets the raw body of every response that parses
     * as JSON, plus each error that is also sent to Listener.
     */
    public interface RenewalListener {
        void onResult(String res);

        void onError(String code, String msg);
    }

    public interface CheckListener {
        void onGetResult(String res);
    }

    /**
     * A null context or listener throws. A blank appKey or empty languages is reported through the
     * listeners, and the method returns without a request. languages is only checked and is not
     * added to the body.
     */
    static void onlineAuth(Context context, String appKey, String appSecret,
                           String userId, String[] languages, boolean isRenewal, final Listener listener, final RenewalListener renewalListener) {
        if (context == null) {
            throw new IllegalArgumentException("context不能为null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener不能为空");
        }
        if (appKey == null || appKey.trim().length() == 0) {
            ErrorCodes.ErrorCode errCode = ErrorCodes.errOnlineAuthParams;
            ErrorCodes.ErrorCode code = ErrorCodes.newError(errCode.getCode(), errCode.getMsg() + ":appKey不能为空");
            listener.onError(code.getCode(), code.getMsg());
            if (null != renewalListener) {
                renewalListener.onError(code.getCode(), code.getMsg());
            }
            return;
        }
        if (languages == null || languages.length == 0) {
            ErrorCodes.ErrorCode errCode = ErrorCodes.errOnlineAuthParams;
            ErrorCodes.ErrorCode code = ErrorCodes.newError(errCode.getCode(), errCode.getMsg() + ":languages不能为空");
            listener.onError(code.getCode(), code.getMsg());
            if (null != renewalListener) {
                renewalListener.onError(code.getCode(), code.getMsg());
            }
            return;
        }

        JSONObject body = new JSONObject();
        try {
            // The timestamp is in seconds, and the same value is both signed and sent. For
            // example, a clock reading of 1234567 ms gives 1234.
            long unix = System.currentTimeMillis() / 1000L;
            String androidId = getAndroidId(context);
            body.put("machineCode", androidId);
            body.put("signature", getSignature(appKey, appSecret, unix, androidId));
            body.put("appId", appKey);
            body.put("timestamp", unix);
            body.put("userId", userId);
            body.put("isRenewal", isRenewal);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The permission is checked before connectivity. Either failure is reported and nothing is
        // posted.
        if (!HttpUtils.hasInternetPermission(context)) {
            ErrorCodes.ErrorCode errorCode = ErrorCodes.errLackInternetPermission;
            listener.onError(errorCode.getCode(), errorCode.getMsg());
            if (null != renewalListener) {
                renewalListener.onError(errorCode.getCode(), errorCode.getMsg());
            }
            return;
        }
        if (!HttpUtils.isConnectedToInternet(context)) {
            ErrorCodes.ErrorCode errorCode = ErrorCodes.errNoInternetConnection;
            listener.onError(errorCode.getCode(), errorCode.getMsg());
            if (null != renewalListener) {
                renewalListener.onError(errorCode.getCode(), errorCode.getMsg());
            }
            return;
        }


        HttpUtils.postJson(Constants.ACTIVATE_URL, body.toString(), null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ErrorCodes.ErrorCode errorCode = ErrorCodes.errNetwork;
                // An IOException whose message contains "failed to connect to" is reported as no
                // connection. Any other IOException, or one with a null message, is reported as a
                // general network error.
                if (e.getMessage() != null && e.getMessage().contains("failed to connect to")) {
                    errorCode = ErrorCodes.errNoInternetConnection;
                }
                listener.onError(errorCode.getCode(), errorCode.getMsg());
                if (null != renewalListener) {
                    renewalListener.onError(errorCode.getCode(), errorCode.getMsg());
                }
                // Only Listener receives the raw exception text. RenewalListener gets just the
                // mapped code and message.
                listener.logErrorMsg(errorCode.getCode(), e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept as a string for both the renewal
                // listener and the parsing below.
                String respStr = response.body().string();
                try {
                    JSONObject respObj = new JSONObject(respStr);
                    // The renewal listener receives the raw body before the status is checked. On
                    // an error status, it therefore gets onResult followed by onError.
                    if(null != renewalListener){
                        renewalListener.onResult(respStr);
                    }

                    String errCode = respObj.getString("status");
                    // Any status other than "00000" counts as a failure.
                    if (!"00000".equals(errCode)) {
                        // 服务端错误码映射为SDK错误信息，仅时间戳错误同时替换错误码
                        String errMsg = respObj.getString("message");
                        // Codes not listed here keep both the server's code and the server's
                        // message. For example, status "12194" keeps code "12194" but takes the
                        // message from ErrorCodes.errNoRemaining.
                        switch (errCode) {
                            case "12191":
                                errMsg = ErrorCodes.errAppIdUnusable.getMsg();
                                break;
                            case "12192":
                                errMsg = ErrorCodes.errAppIdNotExist.getMsg();
                                break;
                            case "12193":
                                errMsg = ErrorCodes.errInvalidAppSecret.getMsg();
                                break;
                            case "12194":
                                errMsg = ErrorCodes.errNoRemaining.getMsg();
                                break;
                            case "12198":
                                errMsg = ErrorCodes.errOnlineAuthOthers.getMsg();
                                break;
                            case "12199":
                                errCode = ErrorCodes.errInvalidTime.getCode();
                                errMsg = ErrorCodes.errInvalidTime.getMsg();
                                break;
                        }

                        listener.onError(errCode, errMsg);
                        if (null != renewalListener) {
                            renewalListener.onError(errCode, errMsg);
                        }
                        return;
                    }
                    // On success, only Listener receives the authCode. RenewalListener has already
                    // received the full body.
                    JSONObject data = respObj.getJSONObject("data");
                    String authCode = data.getString("authCode");
                    listener.onAuth(authCode);

                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks status, message or data.authCode,
                    // ends here with no listener call.
                    e.printStackTrace();
                }
            }
        });
    }

    private static void saveJson(Context context, String respStr) {
        FileOutputStream os = null;
        File extFilesDir = context.getExternalFilesDir(null);
        File file = new File(extFilesDir, "output.json");
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            os = new FileOutputStream(file, true);
            os.write((respStr + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The signed text has the form "appId=k&timestamp=1000&machineCode=m", HMAC-SHA1 keyed with
     * appSecret and then Base64. The field order must match the one the server verifies.
     */
    private static String getSignature(String appKey, String appSecret, long unix, String androidId) {
        String text = "appId=" + appKey + "&timestamp=" + unix + "&machineCode=" + androidId;
        byte[] hmacSign = HmacSha1Signature.calculateRFC2104HMAC(text, appSecret);

        return Base64.encodeToString(hmacSign, Base64.DEFAULT).trim();
    }

    /**
     * Native. The value is signed as machineCode in onlineAuth and reported as deviceId in offline
     * results.
     */
    native static String getAndroidId(Context context);

    /**
     * Runs the native check synchronously and passes its raw JSON to checkListener before reading
     * it. error_code 0 returns success. Any other code is mapped, reported to
     * speechEval.onErrorOffline with the tag "huiyan_check" plus the raw code and message, and
     * then returned.
     */
    static ErrorCodes.ErrorCode check(SpeechEval speechEval, Context context, String hardwareId, CheckListener checkListener) {
        String res = doCheck(context, hardwareId);
        if (checkListener != null) {
            checkListener.onGetResult(res);
        }
        int errorCode = JSONUtils.getInt(res, "error_code");
        if (errorCode == 0) {
            //通过
            return ErrorCodes.success;
        }

        String msg = JSONUtils.getString(res, "message");
        ErrorCodes.ErrorCode errorCode1;
        switch (errorCode) {
            case -11002:
                errorCode1 = ErrorCodes.errInternalCheckParamAbsent;

                break;
            case -32767:
                errorCode1 = ErrorCodes.errInternalCheckOutJsonSize;
                break;
            case -40001:
            // Both native codes map to the same invalid-auth error.
            case -40006:
                errorCode1 = ErrorCodes.errInvalidAuth;
                break;
            case -40005:
                errorCode1 = ErrorCodes.errInvalidTime;
                break;
            case -40010:
                errorCode1 = ErrorCodes.errInvalidMachine;
                break;
            default:
                //其他情况
                errorCode1 = ErrorCodes.newError(errorCode, msg);
                break;
        }
        speechEval.onErrorOffline(errorCode1, "huiyan_check", errorCode, msg);
        return errorCode1;
    }

    /**
     * The same credentials go to getInstance and then to update. The token from Auth is dropped
     * and only authCode is forwarded. Auth's raw error text goes to speechEval.logOnlineError
     * instead of to the listener.
     */
    static void createToken(Context context, SpeechEval speechEval, String appId, String appSecret, final Listener listener) {
        Auth auth = Auth.getInstance(appId, appSecret);
        auth.update(appId, appSecret);
        auth.getToken(context, false, new Auth.Callback() {
            @Override
            public void onGetToken(String token, String authCode) {
                listener.onAuth(authCode);
            }

            @Override
            public void onError(String errCode, String errMsg) {
                listener.onError(errCode, errMsg);
            }

            @Override
            public void onWarning(String warnCode, String warnMsg) {
                listener.onWarning(warnCode, warnMsg);
            }

            @Override
            public void logErrorMsg(String errCode, String errMsg) {
                speechEval.logOnlineError(ErrorCodes.newError(errCode, errMsg));
            }
        });
    }

    private native static String doCheck(Context context, String hardwareId);
}
