/*
 * Defines the SDK's error catalogue as shared ErrorCode instances, each a code string with a
 * message, grouped by the ranges in the section headers, plus factories that derive new errors
 * from them. ErrorCode equality and hashing use only the code, so two constants that share a code
 * compare equal whatever their messages say. getMsg adds a prefix to messages whose code begins
 * with 1, and the factories that append detail build on getMsg, so errors derived from those codes
 * carry the prefix inside their stored message.
 */
package com.selrarel.speech_eval_sdk;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodes {

    public static ErrorCode success = newError("00000", "success");

    /**
     * -----------------在线联网错误-----------------
     */
    public static ErrorCode errGetTokenTimeout = newError("11010", "获取token超时");
    public static ErrorCode errInvalidAuth = newError("12101", "激活过期或者功能未激活");
    public static ErrorCode errInvalidTime = newError("12102", "非法的当前时间");
    public static ErrorCode errInvalidMachine = newError("12114", "非法的机器");
    /**
     * Shares code 12150 with errInitSession_InvalidModel on the next line, so ErrorCode.equals
     * treats the two as the same error and only their messages differ.
     */
    public static ErrorCode errInitModel_ModelOrConfigFileDoseNotExist = newError("12150", "模型文件或config文件不存在");
    public static ErrorCode errInitSession_InvalidModel = newError("12150", "模型文件不正确");
    public static ErrorCode errInvalidModel = newError("12141", "模型文件不正确");
    public static ErrorCode errNoEnoughSpace = newError("12181", "存储空间不足");
    public static ErrorCode errNetwork = newError("12190", "联网激活网络错误");
    public static ErrorCode errAppIdUnusable = newError("12191", "联网激活appId状态为不可用");
    public static ErrorCode errAppIdNotExist = newError("12192", "联网激活appId不存在");
    public static ErrorCode errInvalidAppSecret = newError("12193", "联网激活signature错误(appSecret错误)");
    public static ErrorCode errNoRemaining = newError("12194", "联网激活余量不足");
    public static ErrorCode errOnlineAuthOthers = newError("12198", "联网激活其他错误");
    public static ErrorCode errOnlineAuthParams = newError("12199", "联网激活参数错误");

    /**
     * -----------------SDK错误-----------------
     */
    public static ErrorCode errLackRecordingPermission = newError("13000", "缺少录音权限");
    public static ErrorCode errLackInternetPermission = newError("13010", "缺少网络权限");
    public static ErrorCode errNoInternetConnection = newError("13011", "无网络连接");

    /**
     * -----------------在线评测错误-----------------
     */
    public static ErrorCode errWsConnFail = newError("23110", "连接超时");
    public static ErrorCode errWsConnLost = newError("23111", "连接断开");
    public static ErrorCode errResponseTimeout = newError("23112", "返回结果超时");
    public static ErrorCode errOnlineParamAbsent = newError("23121", "参数缺失");
    public static ErrorCode errOnlineParam = newError("23122", "参数错误");
    public static ErrorCode errOnlineRefTextTooLong = newError("23124", "评测文本长度超限");

    /**
     * -----------------发音评测错误-----------------
     */
    public static ErrorCode errInternalCheckParamAbsent = newError("23411", "评分失败");
    public static ErrorCode errInternalCheckOutJsonSize = newError("23412", "评分失败");


    public static ErrorCode errInternalInitModelParamAbsent = newError("23421", "评分失败");
    /**
     * These two 1xxxx codes sit among 234xx entries; getMsg prefixes their messages while their
     * 234xx neighbours come back unchanged.
     */
    public static ErrorCode errInitModelOutJsonSize = newError("12151", "初始化失败");

    public static ErrorCode errInternalInitSessionExceedMax = newError("23431", "评分失败");
    public static ErrorCode errInternalInitSessionModelNotLoaded = newError("23432", "评分失败");
    public static ErrorCode errInternalInitSessionParamAbsent = newError("23433", "评分失败");
    public static ErrorCode errInitSessionOutJsonSize = newError("12152", "初始化失败");

    /**
     * Uses code 23223 like errOfflineRefTextContent, and errInternalTextTooLong below shares 23224
     * with errOfflineRefTextTooLong; each pair is equal under ErrorCode.equals.
     */
    public static ErrorCode errInternalTextEmpty = newError("23223", "评测文本内容错误");
    public static ErrorCode errInternalResetSessionInvalidParam = newError("23441", "评分失败");
    public static ErrorCode errInternalTextTooLong = newError("23224", "评测文本长度超限");
    public static ErrorCode errInternalResetSessionOutJsonSize = newError("23442", "评分失败");
    public static ErrorCode errInternalResetSessionInvalidMode = newError("23443", "评分失败");

    public static ErrorCode errInternalSetDataErr1 = newError("23451", "评分失败");
    public static ErrorCode errInternalSetDataErr2 = newError("23452", "评分失败");
    public static ErrorCode errInternalSetDataParam = newError("23453", "评分失败");
    public static ErrorCode errInternalSetDataOutJsonSize = newError("23454", "评分失败");

    public static ErrorCode errInternalGetResultErr1 = newError("23461", "评分失败");
    public static ErrorCode errInternalGetResultErr2 = newError("23462", "评分失败");
    public static ErrorCode errInternalGetResultParam = newError("23463", "评分失败");
    public static ErrorCode errInternalGetResultOutJsonSize = newError("23464", "评分失败");
    public static ErrorCode errInternalGetResultInvalidMode = newError("23465", "评分失败");

    public static ErrorCode errTimeout = newError("23212", "返回结果超时");
    public static ErrorCode errInvokeOrder = newError("23213", "调用顺序错误");
    public static ErrorCode errOfflineParamAbsent = newError("23221", "参数缺失");
    public static ErrorCode errOfflineParam = newError("23222", "参数错误");
    public static ErrorCode errOfflineRefTextContent = newError("23223", "评测文本内容错误");
    public static ErrorCode errOfflineRefTextTooLong = newError("23224", "评测文本长度超限");
    public static ErrorCode errInvalidAudioPath = newError("23225", "保存音频路径错误");

    /**
     * -----------------服务器返回错误-----------------
     */
    public static ErrorCode errOnlineTimeout = newError("23301", "在线服务处理超时");

    /**
     * -----------------音频检测错误-----------------
     */
    public static ErrorCode errAudioEmpty = newError("23201", "音频长度为0");
    public static ErrorCode errAudioTooLong = newError("23202", "音频长度超限");
    public static ErrorCode errAudioTooShort = newError("23203", "音频长度过短");
    public static ErrorCode errAudioVolumeTooLow = newError("23204", "音频音量过低");


    /**
     * Pairs a code string with a message; both fields are final, so an instance never changes
     * after construction.
     */
    public static class ErrorCode {
        private final String code;
        private final String msg;

        public ErrorCode(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public String getCode() {
            return code;
        }

        public String getMsg() {
            // Any code starting with "1" (the 11xxx, 12xxx and 13xxx groups) gets the
            // pronunciation-evaluation prefix unless the message already starts with it. For
            // example errNoEnoughSpace ("12181") comes back prefixed, while errAudioEmpty
            // ("23201") comes back unchanged. The startsWith check keeps a derived error, whose
            // stored message already carries the prefix, from being prefixed twice.
            if (code != null && code.startsWith("1") && msg != null && !msg.startsWith("发音评测")) {
                return "发音评测：" + msg;
            }
            return msg;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ErrorCode errorCode = (ErrorCode) o;

            return Objects.equals(code, errorCode.code);
        }

        @Override
        public int hashCode() {
            // Hashes only the code to stay consistent with equals.
            return Objects.hash(code);
        }

        @Override
        public String toString() {
            return "{" +
                    "code='" + code + '\'' +
                    ", msg='" + msg + '\'' +
                    '}';
        }
    }


    /**
     * Keeps the code and appends the trimmed detail after a colon to getMsg(); null or blank
     * detail adds nothing. For example, errNetwork with " lost " gives code 12190 and the prefixed
     * message followed by ":lost".
     */
    public static ErrorCode newError(ErrorCode errorCode, String appendMsg) {
        return newError(errorCode.getCode(), errorCode.getMsg() + (appendMsg == null || appendMsg.trim().isEmpty() ? "" : ":" + appendMsg.trim()));
    }

    /**
     * The returned text is newError(errorCode, appendMsg).toString(), in the {code='…', msg='…'}
     * form rather than JSON.
     */
    public static String newErrorString(ErrorCode errorCode, String appendMsg) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errorCode.getCode());
            json.put("msg", errorCode.getMsg() + (appendMsg == null || appendMsg.trim().isEmpty() ? "" : ":" + appendMsg.trim()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newError(errorCode, appendMsg).toString();
    }


    public static ErrorCode newError(String code, String msg) {
        return new ErrorCode(code, msg);
    }

    /**
     * Converts with Integer.toString, so leading zeros are lost: newError(0, ...) yields code "0",
     * which does not equal success ("00000").
     */
    public static ErrorCode newError(int code, String msg) {
        return new ErrorCode(Integer.toString(code), msg);
    }

}
