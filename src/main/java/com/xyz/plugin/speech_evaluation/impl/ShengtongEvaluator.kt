/*
 * Adapts the stkouyu SkEgnManager speech-scoring SDK to the SpeechEvaluator interface. init
 * configures the shared EngineSetting singleton and starts one of three engine kinds. start
 * records from the microphone and startFile scores an existing audio file; both build a
 * RecordSetting and send SDK events through the single mOnRecorderListener. Callbacks and result
 * objects are kept in fields, so the listener always reports to whatever was stored last. init
 * must run before start or startFile, because getTargetMode, the userId update and the
 * multi-engine options all read mEngineSetting.
 */
package com.xyz.plugin.speech_evaluation.impl

import android.content.Context
import android.util.Log
import com.stkouyu.SkEgnManager
import com.stkouyu.listener.OnInitEngineListener
import com.stkouyu.listener.OnRecorderListener
import com.stkouyu.setting.EngineSetting
import com.stkouyu.setting.RecordSetting
import com.xyz.plugin.speech_evaluation.SpeechEvaluator
import com.xyz.plugin.speech_evaluation.SpeechEvaluatorResult
import com.xyz.plugin.speech_evaluation.SpeechVadResult
import org.json.JSONObject

/**
 * 声通评测实现
 */
class ShengtongEvaluator(private val mContext: Context) : SpeechEvaluator {
    companion object {
        private const val TAG = "ShengtongEvaluator"
    }

    /**
     * Set only by init. While it is null, the safe calls skip the userId update and the multi
     * settings, and getTargetMode never picks a pro type.
     */
    private var mEngineSetting: EngineSetting? = null
    private var mRecordSetting: RecordSetting? = null
    /**
     * Receives the final score or a start failure, and is cleared after either one. stop and
     * startFile set it, but start does not, so a microphone session reports its final score only
     * to a result stored by stop or left over from an earlier call.
     */
    private var mSpeechResult: SpeechEvaluatorResult? = null
    private var mSpeechVadResult: SpeechVadResult? = null
    /**
     * These three are replaced on every start. startFile leaves them alone, so file scoring uses
     * the callbacks from the last start, or these no-op defaults.
     */
    private var realTimeFeedBack: (Any) -> Unit = { }
    private var recordStatusBack: (Boolean) -> Unit = { }
    private var recordFailBack: (String) -> Unit = { }


    override fun init(
        appKey: String?,
        appSecret: String?,
        userId: String?,
        showLog: Boolean?,
        engineType: Int?,
        resourcePath: String?,
        result: SpeechEvaluatorResult
    ) {
        // also stores the singleton before apply configures it, so later start calls see the same
        // configured instance.
        EngineSetting.getInstance(mContext).also { mEngineSetting = it }.apply {
            // 初始化引擎事件回调
            setOnInitEngineListener(object : OnInitEngineListener {
                override fun onStartInitEngine() {
                    Log.d(TAG, "onStartInitEngine")
                }

                override fun onInitEngineSuccess() {
                    Log.d(TAG, "onInitEngineSuccess")
                    // Both outcomes report an empty string. The failure msg from the SDK is not
                    // passed on to the caller.
                    result.onResult("")
                }

                override fun onInitEngineFailed(msg: String?) {
                    Log.d(TAG, "onInitEngineFailed")
                    result.onError("")
                }
            })

            //设置引擎资源路径
            if (!resourcePath.isNullOrEmpty()) {
                setNativeResourcePath(resourcePath)
                Log.d(TAG, "设置资源路径: $resourcePath")
            } else {
                Log.d(TAG, "没有设置资源路径")
            }

            setAutoDetectNetwork(false)

            // For example, engineType 1 gives "native", 2 gives "multi", and null or any other
            // value gives "cloud".
            val engineTypeString = when (engineType) {
                1 -> {
                    "native"
                }
                2 -> {
                    "multi"
                }
                else -> {
                    "cloud"
                }
            }

            //引擎类型
            setEngineType(engineTypeString)

            //自动检测录音开始和结束
            setVADEnabled(true)

            //日志等级
            if (showLog == true) {
                setLogLevel(3)
                setSDKLogEnabled(true)
            }

            //根据引擎类型初始化引擎
            if (engineTypeString == "multi") {
                // this is the configured EngineSetting. Each engine kind uses its own SDK init
                // call.
                SkEgnManager.getInstance(mContext).initEngine(appKey, appSecret, userId, this)
            } else if (engineTypeString == "cloud") {
                SkEgnManager.getInstance(mContext).initCloudEngine(appKey, appSecret, userId, this)
            } else {
                SkEgnManager.getInstance(mContext).initNativeEngine(appKey, appSecret, userId, this)
            }
        }
    }

    override fun start(
        mode: String?,
        text: String?,
        seek: Int?,
        refLength: Int?,
        audioType: String?,
        userId: String?,
        serverTimeout: Int?,
        errorIds: List<String>?,
        pro: Boolean?,
        compress: Int?,
        slack: Double?,
        realTimeFeedBack: (Any) -> Unit,
        recordStatus: (Boolean) -> Unit,
        recordFail: (String) -> Unit
    ) {
        // Stored before startRecord, so every listener event from this session reaches the new
        // callbacks.
        this.realTimeFeedBack = realTimeFeedBack
        this.recordStatusBack = recordStatus
        this.recordFailBack = recordFail
        // For example, mode "sentence" with pro true on a "multi" engine gives "sent.eval.pro".
        val engineTypeString = getTargetMode(mode, pro)
        mRecordSetting = RecordSetting(engineTypeString, text).apply {
            //录音来源
            setAudioSource(1)
            //实时反馈
            setRealtime_feedback(1)
            //开启VAD检测
            setVad_detction(1)
            //音频格式，默认mp3
            setAudioType(audioType ?: "mp3")
            //录音时长，默认60
            setSeek(seek ?: 60)
            //参考长度，默认100
            setRef_length(refLength ?: 100)

            // Only the value 2 changes compression. Any other value keeps the SDK default.
            if (compress == 2) {
                setCompress("raw")
            }
            if (null != slack) {
                setSlack(slack)
            }

            // The userId is written to the shared engine setting, so it also applies to later
            // sessions. A null or empty userId keeps the previous one.
            Log.d(TAG, "设置新的userId: ${mEngineSetting?.userId} === $userId")
            if (!userId.isNullOrEmpty()) {
                if (mEngineSetting?.userId != userId) {
                    mEngineSetting?.userId = userId
                    Log.d(TAG, "设置新的userId: ${mEngineSetting?.userId}")
                }
            }

            // engineType comes from init. Multi engines get auto-switching, a default online
            // timeout of 10, and a default list of switch error codes.
            if (mEngineSetting?.engineType == "multi") {
                //autoRetry:设置是否启用自动切换
                this.setAutoRetry(true)
                //设置混合引擎在线超时时间
                this.setServerTimeout(serverTimeout ?: 10)
                //设置自动切换时的错误码
                this.setErrIds(errorIds ?: listOf("20009", "20013", "20027"))
            }
        }
        SkEgnManager.getInstance(mContext).startRecord(mRecordSetting, mOnRecorderListener)
    }

    override fun startFile(
        params: Map<String, Any>,
        result: SpeechEvaluatorResult
    ){
        // Stored first, so a start failure or the final score from this file run reaches this
        // result.
        mSpeechResult = result

        // Each as? cast gives null when a key is missing or has another type, and the defaults
        // below then apply. A missing or non-Boolean pro counts as false.
        val mode = params["mode"] as? String
        val text = params["text"] as? String
        val seek = params["seek"] as? Int
        val refLength = params["refLength"] as? Int
        val audioType = params["audioType"] as? String
        val userId = params["userId"] as? String
        val serverTimeout = params["serverTimeout"] as? Int
        // The cast to List<String> does not check the element types.
        val errorIds = params["errorIds"] as? List<String>
        val pro = params["pro"] as? Boolean ?: false
        val compress = params["compress"] as? Int
        val slack = params["slack"] as? Double
        val audioPath = params["audioPath"] as? String

        val engineTypeString = getTargetMode(mode, pro)
        val recordSetting = RecordSetting(engineTypeString, text).apply {
            //设置待评测音频文件路径
            setAudioPath(audioPath)
            if (null != audioPath) {
                // For example, "/sdcard/rec/a.mp3" splits into the name "a.mp3" and the folder
                // "/sdcard/rec/".
                val recordName = audioPath.substringAfterLast('/')
                val recordFilePath = audioPath.substringBeforeLast('/') + "/"
                setRecordName(recordName)
                setRecordFilePath(recordFilePath)
            }

            //音频格式，默认mp3
            setAudioType(audioType ?: "mp3")
            //录音时长，默认60
            setSeek(seek ?: 60)
            //参考长度，默认100
            setRef_length(refLength ?: 100)
            if (compress == 2) {
                setCompress("raw")
            }
            if (null != slack) {
                setSlack(slack)
            }

            Log.d(TAG, "设置新的userId: ${mEngineSetting?.userId} === $userId")
            if (!userId.isNullOrEmpty()) {
                if (mEngineSetting?.userId != userId) {
                    mEngineSetting?.userId = userId
                    Log.d(TAG, "设置新的userId: ${mEngineSetting?.userId}")
                }
            }

            if (mEngineSetting?.engineType == "multi") {
                //autoRetry:设置是否启用自动切换
                this.setAutoRetry(true)
                //设置混合引擎在线超时时间
                this.setServerTimeout(serverTimeout ?: 10)
                //设置自动切换时的错误码
                this.setErrIds(errorIds ?: listOf("20009", "20013", "20027"))
            }
        }
        Log.d(TAG, "文件识别参数:$recordSetting")
        mRecordSetting = recordSetting
        // Scoring runs on a new thread, so startFile returns at once. The results arrive later
        // through mOnRecorderListener.
        Thread {
            SkEgnManager.getInstance(mContext)
                .existsAudioTrans(recordSetting, mOnRecorderListener)
        }.start()
    }

    /**
     * The result is registered before stopping, so the final onScore with eof 1 is delivered to
     * it.
     */
    override fun stop(result: SpeechEvaluatorResult) {
        mSpeechResult = result
        SkEgnManager.getInstance(mContext).stopRecord()
    }

    /**
     * This makes the same stopRecord call as stop but leaves mSpeechResult unchanged. Any result
     * stored earlier can still receive a final score.
     */
    override fun cancel() {
        SkEgnManager.getInstance(mContext).stopRecord()
    }

    override fun destroy() {
    }

    override fun getLastRecordPath(): String {
        return SkEgnManager.getInstance(mContext).lastRecordPath
    }

    override fun playback() {
        SkEgnManager.getInstance(mContext).playback()
    }

    override fun stopPlay() {
        SkEgnManager.getInstance(mContext).stopPlay()
    }

    override fun setVadResult(result: SpeechVadResult) {
        mSpeechVadResult = result
    }

    /**
     * Returns an empty map until start or startFile has built a RecordSetting. After that it
     * reflects the most recent one.
     */
    override fun getLastRecordConfig(): Map<String, Any?> {
        return buildMap {
            mRecordSetting?.let {
                this["channel"] = it.channel
                this["sampleRate"] = it.sampleRate
            }
        }
    }

    /**
     * 根据练习模式获取评测类型
     * @param mode String? 练习模式
     * @param pro Boolean? 是否使用pro评测（仅multi和cloud引擎生效）
     * @return String 评测类型
     */
    private fun getTargetMode(mode: String?, pro: Boolean?): String {
        // pro takes effect only on "multi" or "cloud" engines. It is false for native engines, or
        // when init has not run.
        val isPro: Boolean = if (null == pro) {
            false
        } else {
            pro && (mEngineSetting?.engineType == "multi" || mEngineSetting?.engineType == "cloud")
        }
        // "paragraph" ignores pro. A null or unknown mode falls back to "word.eval".
        if (mode == "word") return if (isPro){"word.eval.pro"} else "word.eval"
        if (mode == "sentence") return if (isPro){"sent.eval.pro"} else "sent.eval"
        if (mode == "paragraph") return "para.eval"
        return "word.eval"
    }

    //录音事件的监听
    private val mOnRecorderListener: OnRecorderListener =
        object : OnRecorderListener {
            override fun onStart() {
                // Reports true when recording starts. onRecordEnd reports false.
                recordStatusBack(true)
            }

            override fun onStartRecordFail(error: String) {
                // The error goes to the stored result, which is then cleared so no later score
                // reaches it. The caller's recordFailBack also gets the message.
                mSpeechResult?.onError(error)
                mSpeechResult = null
                recordFailBack(error)
            }

            /**
             * 录音结束事件回调方法
             */
            override fun onRecordEnd() {
                recordStatusBack(false)
            }

            /**
             * 录音过程中的VAD状态与音量回调
             *
             * @param vad_status
             * @param sound_intensity
             */
            override fun onRecording(vad_status: Int, sound_intensity: Int) {
                // Forwards VAD state and volume as a map. Nothing is sent unless setVadResult was
                // called.
                val data = mapOf("vad_status" to vad_status, "sound_intensity" to sound_intensity)
                mSpeechVadResult?.onVadStatus(data)
            }

            override fun onScore(score: String) {
                Log.d(TAG, "原始回调结果==" + score)
                // JSONObject throws JSONException for text that is not valid JSON, and it is not
                // caught here.
                val jsonObject = JSONObject(score)
                if (jsonObject.has("eof")) {
                    // eof equal to 1 marks the final result. The whole raw JSON goes to the stored
                    // result, which is then cleared. Any other eof value sends only the "result"
                    // field as real-time feedback. Messages without eof are ignored.
                    if (jsonObject.get("eof") == 1) {
                        mSpeechResult?.onResult(score)
                        mSpeechResult = null
                    } else {
                        realTimeFeedBack(jsonObject.get("result"))
                    }
                }
            }

            // Tick and pause events are received but not used.
            override fun onTick(l: Long, v: Double) {

            }

            override fun onPause() {
            }
        }
}
