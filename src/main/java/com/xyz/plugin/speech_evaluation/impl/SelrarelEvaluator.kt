/*
 * Adapts the SpeechEval SDK to the SpeechEvaluator interface for offline US-English speech
 * evaluation. init must come first: it creates the SDK instance, attaches the shared listener,
 * sets the language, a 16000 Hz sample rate and offline mode, then reports the outcome through its
 * callback. start sends the mode and reference text as JSON and records through an SDK-created
 * recorder. stop stores its callback so the listener can deliver the final result or error to it.
 * start, stop, cancel and destroy dereference the instance with !!, so calling them before init
 * throws.
 */
package com.xyz.plugin.speech_evaluation.impl

import android.content.Context
import android.util.Log

import com.xyz.plugin.speech_evaluation.SpeechEvaluator
import com.xyz.plugin.speech_evaluation.SpeechEvaluatorResult
import com.selrarel.speech_eval_sdk.ErrorCodes
import com.selrarel.speech_eval_sdk.SpeechEval

import org.json.JSONException
import org.json.JSONObject

class SelrarelEvaluator(private val mContext: Context) : SpeechEvaluator {
    companion object {
        private const val TAG = "SelrarelEvaluator"
        private const val SUCCESS_CODE = "00000"
        /**
         * Passed to createInstance; it only logs whether the code equals SUCCESS_CODE and ignores
         * msg.
         */
        private fun onCreateInstance(code: String, msg: String?) {
            if (SUCCESS_CODE == code) {
                Log.d(TAG, "create instance succeed")
            } else{
                Log.d(TAG, "create instance failed")
            }
        }

        private fun onStartResult(errorCode: ErrorCodes.ErrorCode) {
            if(SUCCESS_CODE == errorCode.code) {
                Log.d(TAG, "start succeed")
            } else {
                Log.d(TAG, "start failed")
            }
        }
    }
    /**
     * Set by stop and cleared after the first result or error, so each stop callback fires at most
     * once; a result arriving with no pending callback is only logged.
     */
    private var mSpeechResult: SpeechEvaluatorResult? = null
    private val mListener: SpeechEval.Listener = object : SpeechEval.Listener {
        override fun onResult(result: String) {
            Log.d(TAG, "result: $result")
            mSpeechResult?.onResult(result)
            mSpeechResult = null
        }
        override fun onWsStart(taskId: String) {}
        override fun onStartRecording(taskId: String) {}
        override fun onGetAudio(bytes: ByteArray) {}
        override fun onStopSending() {}
        override fun onWarning(taskId: String, code: String, msg: String) {}
        override fun onError(taskId: String, code: String, msg: String) {
            mSpeechResult?.onError(msg)
            mSpeechResult = null
        }

        override fun onGetVolume(volume: Double) {
        }
    }
    private var mSpeechEval: SpeechEval? = null
    override fun init(appId: String?, appSecret: String?, userId: String?, result: SpeechEvaluatorResult) {
        Log.d(TAG, "appId: $appId, userId: $userId")
        // 创建实例
        mSpeechEval = SpeechEval.createInstance(mContext, ::onCreateInstance)
        mSpeechEval!!.setListener(mListener)
        // 设置语种
        mSpeechEval!!.setLangType(SpeechEval.LangType.enUS)
        // 设置采样率
        mSpeechEval!!.setSampleRate(16000)
        // 设置为离线模式
        mSpeechEval!!.setOnline(false)
        // Any code other than "00000", including a null one, is reported through onError.
        val code = mSpeechEval?.init(appId, appSecret, userId)
        if (SUCCESS_CODE == code?.code) {
            Log.d(TAG, "init succeed")
            result.onResult("init succeed")
        } else {
            Log.d(TAG, "init failed: $code")
            result.onError("init failed")
        }
    }

    override fun start(mode: String?, text: String?, realTimeFeedBack: (Any) -> Unit) {
        val paramJson = JSONObject()
        try {
            // 设置模式
            paramJson.put("mode", getTargetMode(mode))
            // 设置评测文本
            paramJson.put("refText", text)
        } catch (e: JSONException) {
            // A JSON failure is rethrown unchecked, so it reaches the caller of start.
            throw RuntimeException(e)
        }
        mSpeechEval!!.setParamsJson(paramJson)
        // The start outcome only goes to onStartResult, which logs it, so a failed start is not
        // reported to the caller.
        mSpeechEval!!.start(mSpeechEval!!.createRecorder()) { errorCode ->
            onStartResult(errorCode)
        }

    }

    override fun stop(result: SpeechEvaluatorResult) {
        // Stored before stop so that the listener's onResult or onError can reach it.
        mSpeechResult = result
        mSpeechEval!!.stop()
    }

    override fun cancel() {
        mSpeechEval!!.cancel()
    }

    override fun destroy() {
        mSpeechEval!!.destroy()
    }

    /**
     * "paragraph" maps to CHAPTER; null or any other value falls back to WORD, so "phrase" gives
     * WORD.
     */
    private fun getTargetMode(mode: String?): String {
        return if ("word" == mode) {
            SpeechEval.Mode.WORD.toString()
        } else if ("sentence" == mode) {
            SpeechEval.Mode.SENTENCE.toString()
        } else if ("paragraph" == mode) {
            SpeechEval.Mode.CHAPTER.toString()
        } else {
            SpeechEval.Mode.WORD.toString()
        }
    }

}
