/*
 * Drives a speech SDK text-to-speech engine on behalf of an app: it creates and configures the
 * engine, starts it with a text that it splits into sentences, and synthesizes those sentences one
 * at a time. Commands arrive through the ISpeechTts methods, and the engine reports back through
 * onSpeechMessage. Those reports update shared indices, a map from synthesis id to sentence index,
 * and the playing progress, mostly on the UI thread. Each finished synthesis triggers the next
 * sentence, and each playback update redraws a highlighted window of sentences and reports it to
 * the ISpeechTtsCallBack. Callers need initEngine before startEngine, startEngine (which also
 * takes audio focus) before triggerSynthesis, and destroy last.
 */
package com.example.popcorn_speech_asr

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import com.bytedance.speech.speechengine.SpeechEngine
import com.bytedance.speech.speechengine.SpeechEngineGenerator
import org.json.JSONException
import org.json.JSONObject

/**
 * Plays both sides of the engine exchange: the ISpeechTts methods send directives, and
 * SpeechListener receives messages. The fields below are shared by both sides. Callback work is
 * posted with runOnUiThread on mContext, so mContext must be an Activity.
 */
class SpeechTts(private val mContext: Context) : ISpeechTts,
    SpeechEngine.SpeechListener {
    /**
     * Null until initEngine creates it and again after uninitEngine. The pause and resume methods
     * dereference it with !!, so they require an engine to exist.
     */
    private var mSpeechEngine: SpeechEngine? = null
    private var mEngineInited = false
    /**
     * Set to true by MSG_ENGINE_START and to false by MSG_ENGINE_STOP or destroy. It gates
     * stopEngine and the automatic next-sentence synthesis, and it is sampled on a transient focus
     * loss.
     */
    private var mEngineStarted = false
    /**
     * Holds the result of the latest audio focus request. It is cleared on a permanent focus loss
     * and on every engine stop, and startEngine refuses to continue while it is false.
     */
    private var mPlaybackNowAuthorized = false
    private var mPlayerPaused = false
    /**
     * Supplies the log and audio dump directories used by configInitParams.
     */
    private val mFileManager = AsrFileManager(mContext)

    private var mTtsCallBack: ISpeechTtsCallBack? = null

    /**
     * Indexes into mTtsSynthesisText. It is reset to 0 together with the list and advanced only by
     * synthesisNextSentence, so it stays a valid index whenever the list is non-empty.
     */
    private var mTtsSynthesisIndex = 0 //正在生成第几个句子
    /**
     * Set only when an automatic synthesis directive returns -902. While it is set,
     * speechFinishSynthesis stops chaining and speechFinishPlaying retries the synthesis instead.
     */
    private var mTtsSynthesisFromPlayer =
        false //播放回调获得生成下一个句子, 此时记录这个标志位, 表示，下次生成结束的时候，要主动播放一个新的句子
    private var mAudioManager: AudioManager? = null
    /**
     * Starts true, so a focus gain that arrives before any loss also resumes the player. It is
     * copied from mEngineStarted on a transient loss and set to false on a permanent loss.
     */
    private var mResumeOnFocusGain = true
    /**
     * Index of the sentence being played. It stays -1 until a playback message carries an id found
     * in mTtsSynthesisMap.
     */
    private var mTtsPlayingIndex = -1
    /**
     * Holds the sentences accepted by addSentence, trimmed and non-empty, in the order they are
     * synthesized.
     */
    private val mTtsSynthesisText = ArrayList<String>()
    /**
     * Keys are the raw payload strings from synthesis-start messages. An entry is added for each
     * synthesized sentence and removed when that id finishes playing.
     */
    private val mTtsSynthesisMap: MutableMap<String, Int> =
        LinkedHashMap() //播放回调时， 播放的内容， 并不是正在生成的， 记录下之前生成的对应关系
    /**
     * Fraction of the current sentence already played: 0.0 at playback start and 1.0 at finish. It
     * is multiplied by the sentence length to size the red highlight.
     */
    private var mTtsPlayingProgress = 0.0
    /**
     * Replaced only by triggerSynthesis calls with autoNext false. Automatic calls reuse it, so
     * speed, voice and the other options stay the same for later sentences.
     */
    private var mLastSyncArguments: Map<String, Any?> =
        mapOf() //记录上一次合成的文本信息， 用于实现由播放引擎回调， 生成下一个句子
    /**
     * Created once, on the first focus request, and reused afterwards, so speechStop passes the
     * same listener to abandonAudioFocus.
     */
    private var mAFChangeListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * Cache for debugPath. It stays null until a usable directory has been found or created.
     */
    private var mDebugPath: String? = null


    /**
     * Creates the engine only when none exists, so a second call reapplies the init options to the
     * same instance and calls its initEngine again. The result callback fires exactly once per
     * call: with failure and the error code, or with success once the listener is attached.
     */
    override fun initEngine(
        argument: Map<String, Any?>,
        result: (SpeechOperateResult) -> Unit,
    ) {
        //Step 1: Create engine instance.
        var errCode: Int? = 0 // 该接口的错误码未定义, 恒定为 0
        if (mSpeechEngine == null) {
            Log.i(TAG, "创建引擎.")
            mSpeechEngine = SpeechEngineGenerator.getInstance()
            mSpeechEngine?.createEngine()

            //Step 2: Call setContext() as early as possible, before any other setOption functions.
            mSpeechEngine?.setContext(mContext)
        }

        var ok = false
        if (mSpeechEngine != null) {
            //Step 3: Get engine version. This step is optional.
            val version = mSpeechEngine?.version
            Log.d(TAG, "SDK 版本号: $version")

            //Step 4: Configure init parameters. These parameters must be set before engine initialization.
            Log.i(TAG, "配置初始化参数.")
            configInitParams(argument)

            val startTime = System.currentTimeMillis()

            //Step 5: Engine initialization.
            Log.i(TAG, "引擎初始化.")
            errCode = mSpeechEngine?.initEngine()

            if (errCode == 0) { //Engine initialization succeed.
                //Step 6: Set message listener.
                Log.i(TAG, "设置消息监听")
                // The listener is attached only after initEngine returns 0, so a failed init
                // delivers no engine messages to onSpeechMessage.
                mSpeechEngine?.setListener(this)

                val costTime = System.currentTimeMillis() - startTime
                Log.d(TAG, String.format("初始化耗时 %d 毫秒", costTime))
                ok = true
            } else {
                Log.e(TAG, "初始化失败，返回值: $errCode")
                result(
                    SpeechOperateResult(
                        false,
                        errCode,
                        "初始化失败，返回值: $errCode"
                    )
                )
            }
        } else {
            // errCode is still 0 here, because the engine's initEngine was never called.
            Log.e(TAG, "Create engine failed: $errCode")
            result(
                SpeechOperateResult(
                    false,
                    errCode,
                    "Create engine failed: $errCode"
                )
            )
        }

        if (ok){
            result(SpeechOperateResult(true, null, null))
        }
    }

    /**
     * The order matters. Focus is requested first, since nothing can play without it. A
     * synchronous stop then ends any earlier session before its options are replaced.
     * configStartTtsParams rebuilds the sentence list from the required String entries text and
     * punctuation. Only after that is the start directive sent. Success here means only that the
     * directive was accepted; mEngineStarted turns true when MSG_ENGINE_START arrives.
     */
    override fun startEngine(
        argument: Map<String, Any?>,
        result: (SpeechOperateResult) -> Unit,
    ) {

        if (mSpeechEngine == null) {
            result(SpeechOperateResult(false, 9999, "启动前引擎前，引擎未初始化"))
            return
        }

        // 获取音频播放焦点
        acquireAudioFocus()
        if (!mPlaybackNowAuthorized) {
            Log.w(TAG, "Acquire audio focus failed, can't play audio")
            // 9997 here and 9999 above are fixed codes chosen by this class, not returned by the
            // engine.
            result(SpeechOperateResult(false, 9997, "无法获取到音频播放焦点"))
            return
        }

        // 开启引擎前结束之前存在的引擎实例
        Log.i(TAG, "关闭引擎（同步）")
        Log.i(TAG, "Directive: DIRECTIVE_SYNC_STOP_ENGINE")
        var errCode = mSpeechEngine!!.sendDirective(DIRECTIVE_SYNC_STOP_ENGINE, "")
        if (errCode != 0) {
            Log.e(TAG, "send directive syncstop failed, $errCode")
            result(
                SpeechOperateResult(
                    false,
                    errCode,
                    "开启引擎前结束同步失败，$errCode"
                )
            )
            return
        }

        configStartTtsParams(argument)


        Log.i(TAG, "启动引擎")
        Log.i(TAG, "Directive: DIRECTIVE_START_ENGINE")
        errCode = mSpeechEngine!!.sendDirective(DIRECTIVE_START_ENGINE, "")
        if (errCode != 0) {
            Log.e(TAG, "send directive start failed, $errCode")
            result(SpeechOperateResult(false, errCode, "开启引擎失败，$errCode"))
            return
        }

        result(SpeechOperateResult(true,errCode,""))

    }

    /**
     * With autoNext false, the call comes from the app: the arguments are stored for later
     * automatic calls, and their text is split and added, replacing the list unless append is
     * true. With autoNext true, the call comes from synthesisNextSentence or speechFinishPlaying
     * and reuses the stored list and index. Either way, it synthesizes
     * mTtsSynthesisText[mTtsSynthesisIndex].
     */
    override fun triggerSynthesis(
        argument: Map<String, Any?>,
        autoNext: Boolean,
        result: (SpeechOperateResult) -> Unit,
    ) {

        if (mSpeechEngine == null) {
            result(SpeechOperateResult(false, 9999, "启动前引擎前，引擎未初始化"))
            return
        }

        if (!autoNext){
            mLastSyncArguments = argument
            addTextList(argument)
            Log.i(TAG,"新天际的数据" + mTtsSynthesisText.toString())
        }

        configSynthesisParams(argument)

        Log.i(TAG, "触发合成")
        Log.i(TAG, "Directive: DIRECTIVE_SYNTHESIS")
        val errCode = mSpeechEngine!!.sendDirective(DIRECTIVE_SYNTHESIS, "")
        if (errCode != 0) {
            Log.e(TAG, "Synthesis faile: $errCode")
            if (errCode == -902 && autoNext) { //播放引擎的状态返回错误
                mTtsSynthesisFromPlayer = true //后面判断是否挂起下一个句子等待播放结束后生成
            }
            // The failure is still reported to this caller; the retry happens later, in
            // speechFinishPlaying.
            result(SpeechOperateResult(false, errCode, "同步数据失败，$errCode"))
            return
        }

        result(SpeechOperateResult(true,errCode,""))

    }

    /**
     * Sends the asynchronous stop only when the engine has reported that it started, and reports
     * success either way. Cleanup of mEngineStarted, the paused flag and audio focus happens
     * later, in speechStop, when MSG_ENGINE_STOP arrives.
     */
    override fun stopEngine(result: (SpeechOperateResult) -> Unit) {

        Log.i(TAG, "关闭引擎（异步）")
        Log.i(TAG, "Directive: DIRECTIVE_STOP_ENGINE")

        if (mEngineStarted) {
            mSpeechEngine?.sendDirective(DIRECTIVE_STOP_ENGINE, "")
        }

        result(SpeechOperateResult(true, null, ""))
    }

    /**
     * Always reports success, because uninitEngine does nothing when no engine exists.
     */
    override fun destroy(result: (SpeechOperateResult) -> Unit){
        uninitEngine()
        result(SpeechOperateResult(true, null, null))
    }


    /**
     * mPlayerPaused changes only when the directive returns 0. The audio focus listener also calls
     * this, through pausePlayback, with an empty callback.
     */
    override fun pause(result: (SpeechOperateResult) -> Unit) {


        Log.i(TAG, "暂停播放")
        Log.i(TAG, "Directive: DIRECTIVE_PAUSE_PLAYER")
        val errCode = mSpeechEngine!!.sendDirective(DIRECTIVE_PAUSE_PLAYER, "")
        if (errCode == 0) {
            mPlayerPaused = true
            result(SpeechOperateResult(true, null, null))
        } else {
            Log.d(TAG, "Pause playback status:$errCode")
            result(SpeechOperateResult(false, errCode, "暂停播放失败"))
        }
    }

    /**
     * Retries audio focus when it is not held, but sends the resume directive whether or not that
     * retry is granted.
     */
    override fun resume(result: (SpeechOperateResult) -> Unit) {

        if (!mPlaybackNowAuthorized) {
            this.acquireAudioFocus()
        }

        Log.i(TAG, "继续播放")
        Log.i(TAG, "Directive: DIRECTIVE_RESUME_PLAYER")
        val errCode =
            mSpeechEngine!!.sendDirective(DIRECTIVE_RESUME_PLAYER, "")
        if (errCode == 0) {
            mPlayerPaused = false
            result(SpeechOperateResult(true, null, null))
        } else {
            Log.d(TAG, "Resume playback status:$errCode")
            result(SpeechOperateResult(false, errCode, "继续播放失败"))
        }

    }

    /**
     * Every use of the callback goes through ?., so progress and error reports are skipped until
     * this has been called.
     */
    override fun setTtsResultBack(callBack: ISpeechTtsCallBack) {
        this.mTtsCallBack = callBack
    }



    /**
     * 配置引擎初始化参数
     */
    private fun configInitParams(argument: Map<String, Any?>) {

        // engineName is a required parameter, and MUST NOT be empty, or the initialization will fail.
        mSpeechEngine?.setOptionString("engine_name", "tts")
        mSpeechEngine?.setOptionInt("tts_work_mode", 1024)

        // Only the Boolean true enables debug output; any other value, including the string
        // "true", leaves it off.
        if (argument["debug"] == true) {
            mSpeechEngine?.setOptionString("debug_path",
                mFileManager.getDirectory(AsrFileManager.DirectoryType.TTS_LOG))
            mSpeechEngine?.setOptionString("log_level", "DEBUG")
        }

        (argument["userId"] as? String)?.let {
            mSpeechEngine?.setOptionString("uid", it)
        }

        // Set device info.
        (argument["deviceId"] as? String)?.let {
            mSpeechEngine?.setOptionString("device_id", it)
        }

        // Set audio data dump switch and dump path, optional.
        (argument["dumpTts"] as? Boolean)?.let {
            mSpeechEngine?.setOptionBoolean("tts_enable_dump", it)
            mSpeechEngine?.setOptionString("tts_audio_path",
                mFileManager.getDirectory(AsrFileManager.DirectoryType.TTS_AUDIO))
        }

        // Set sample rate.
        (argument["sampleRate"] as? Int)?.let {
            mSpeechEngine?.setOptionInt("tts_rate", it)
        }

        (argument["fadeoutDuration"] as? Int)?.let {
            mSpeechEngine?.setOptionInt("audio_fadeout_duration", it)
        }

        // Set appid, falls back to the default one when missing or empty.
        val appId: String = (argument["appId"] as? String)?.takeIf { it.isNotEmpty() } ?: DEFAULT_APP_ID
        mSpeechEngine?.setOptionString("appid", appId) //需要


        // Set token for online synthesis.
        (argument["token"] as? String)?.let {
            mSpeechEngine?.setOptionString("token", it) //需要
        }

        // Set the url address.
        // For online synthesis, address is business address of TTS server.
        // The default address is wss://openspeech.bytedance.com.
        val address = (argument["address"] as? String)?.takeIf { it.isNotEmpty() } ?: ONLINE_TTS_DEFAULT_ADDRESS
        Log.i(TAG, "Current address: $address")
        mSpeechEngine?.setOptionString("tts_address", address) //需要


        // Set the url uri.
        // For online synthesis, uri is business uri of TTS server.
        // The default uri is /api/v1/tts/ws_binary.
        val uri = (argument["uri"] as? String)?.takeIf { it.isNotEmpty() } ?: ONLINE_TTS_DEFAULT_URI
        Log.i(TAG, "Current uri: $uri")
        mSpeechEngine?.setOptionString("tts_uri", uri) //需要

        // Set synthesis broker server cluster.
        (argument["cluster"] as? String)?.let {
            Log.i(TAG, "Current cluster: $it")
            mSpeechEngine?.setOptionString("tts_cluster", it)
        }

        (argument["compression"] as? Int)?.let {
            mSpeechEngine?.setOptionInt("tts_compression_rate", it)
        }
    }

    /**
     * 配置引擎启动TTS参数
     */
    private fun configStartTtsParams(params: Map<String, Any?>) {

        // Both entries are cast with a non-nullable as, so each must be present and must be a
        // String.
        val text = params["text"] as String
        val punctuation = params["punctuation"] as String

        // When splitting yields no sentence, an error JSON with code 3006 goes through
        // speechError, and the scenario, player and callback-mode options are not set.
        if (!prepareTextList(text,punctuation)) {
            speechError("{err_code:3006, err_msg:\"Invalid input text.\"}")
            return
        }

        if (mSpeechEngine != null) {
            // Set scenario.
            mSpeechEngine?.setOptionString("tts_scenario", "novel")
            // Enable SDK internal player.
            mSpeechEngine?.setOptionBoolean("tts_enable_player", true)

            // Set the data callback mode.
            mSpeechEngine?.setOptionInt("tts_data_callback_mode", 0)
        }
    }

    /**
     * 配置合成参数
     */
    private fun configSynthesisParams(params: Map<String, Any?>) {

        // The sentence is chosen by mTtsSynthesisIndex, not taken from params; params only supply
        // voice and prosody options. An index past the end of the list, for example on an empty
        // list, makes this access throw.
        val text = mTtsSynthesisText[mTtsSynthesisIndex]

        Log.e(TAG, "Synthesis Text: $text")

        // Progress is reported while the request is being prepared, so the app sees each sentence
        // index when its synthesis is requested, not when its audio starts.
        mTtsCallBack?.speechSynthesisProgress(mapOf(
            "currentIndex" to mTtsSynthesisIndex,
            "count" to mTtsSynthesisText.size,
            "currentText" to text
        ))

        if (mSpeechEngine != null) {
            // 纯文本模式
            mSpeechEngine?.setOptionString("tts_text_type", "plain")
            mSpeechEngine?.setOptionString("tts_text", text)

            // Set playback speed.
            (params["speed"] as Int?)?.let { mSpeechEngine?.setOptionInt("tts_speed", it) }
            // Set volume.
            (params["volume"] as Int?)?.let { mSpeechEngine?.setOptionInt("tts_volume", it) }
            // Set pitch.
            (params["audioPitch"] as Int?)?.let { mSpeechEngine?.setOptionInt("tts_pitch", it) }

            // Set the silence time after the sentence.
            (params["silenceDuration"] as Int?)?.let { mSpeechEngine?.setOptionInt("tts_silence_duration", it) }

            // The voice of online synthesis.
            (params["voiceOnline"] as String?)?.let { mSpeechEngine?.setOptionString("tts_voice_online", it) }
            (params["voiceTypeOnline"])?.let {
                Log.e(TAG, "voiceTypeOnline: $it")
                mSpeechEngine?.setOptionString("tts_voice_type_online", it as String)
            }


            // Turn on the cache.
            (params["enableCache"] as Boolean?)?.let { mSpeechEngine?.setOptionBoolean("tts_enable_cache", it) }

            // Set language.
            (params["language"] as String?)?.let { mSpeechEngine?.setOptionString("tts_language_online", it) }
            // Set intent.
            (params["intent"] as Boolean?)?.let { mSpeechEngine?.setOptionBoolean("tts_with_intent", it) }
            // Set emotion.
            (params["emotion"] as String?)?.let { mSpeechEngine?.setOptionString("tts_emotion", it) }
            // Set frontend.
            mSpeechEngine?.setOptionInt("tts_with_frontend", 1)
            // Set voice clone.
            (params["voiceclone"] as Boolean?)?.let { mSpeechEngine?.setOptionBoolean("tts_use_voiceclone", it) }
            // Set backend cluster.
            (params["backendCluster"] as String?)?.let { mSpeechEngine?.setOptionString("tts_backend_cluster", it) }
        }
    }

    /**
     * Receive message from engine. Do not operate UI in this method.
     */
    override fun onSpeechMessage(type: Int, data: ByteArray, len: Int) {
        // The whole data array is decoded as UTF-8 text for every message type. Types that do not
        // match any branch below are ignored.
        val strData = String(data, Charsets.UTF_8)
        when (type) {
            MSG_ENGINE_START -> {
                Log.i(TAG, "Callback: 引擎启动成功: data: $strData")
                speechStart(strData)
            }

            MSG_ENGINE_STOP -> {
                Log.i(TAG, "Callback: 引擎关闭: data: $strData")
                speechStop(strData)
            }

            MSG_ERROR -> {
                Log.e(TAG, "Callback: 错误信息: $strData")
                speechError(strData)
            }

            MSG_TTS_AUDIO_DATA -> {
                Log.e(TAG, String.format("Callback: 音频数据，长度 %d 字节", strData.length))
                speechTtsAudioData(strData)
            }

            MSG_TTS_START_SYNTHESIS ->
            {
                Log.e(TAG, "Callback: 合成开始: $strData")
                speechStartSynthesis(strData)
            }


            MSG_TTS_FINISH_SYNTHESIS -> {
                Log.e(TAG, "Callback: 合成结束: $strData")
                speechFinishSynthesis(strData)
            }

            MSG_TTS_START_PLAYING -> {
                Log.e(TAG, "Callback: 播放开始: $strData")
                speechStartPlaying(strData)
            }

            MSG_TTS_FINISH_PLAYING -> {
                Log.e(TAG, "Callback: 播放结束: $strData")
                speechFinishPlaying(strData)
            }

            MSG_TTS_PLAYING_PROGRESS -> {
                Log.e(TAG, "Callback: 播放进度")
                updatePlayingProgress(strData)
            }
        }
    }

    /**
     * 成功初始化
     *
     * @param initCost 初始化成功花费时间
     */
    fun speechEnginInitSucceeded(initCost: Long) {
        // Both init-state callbacks post their flag write to the UI thread, so they too need
        // mContext to be an Activity.
        Log.i(TAG, "引擎初始化成功!")
        (mContext as Activity).runOnUiThread {
            mEngineInited = true
        }
    }

    /**
     * 初始化失败
     *
     * @param tipText 失败原因文字说明
     */
    fun speechEngineInitFailed(tipText: String) {
        Log.e(TAG, "引擎初始化失败: $tipText")
        (mContext as Activity).runOnUiThread {
            mEngineInited = false
        }
    }

    /**
     * 引擎开始工作，记录引擎为工作状态
     *
     * @param data 引擎启动返回的数据
     */
    fun speechStart(data: String?) {
        // Written on the calling thread rather than posted, so stopEngine and
        // synthesisNextSentence see the new state as soon as this message has been handled.
        mEngineStarted = true

        (mContext as Activity).runOnUiThread {
        }
    }

    /**
     * 引擎停止工作
     *
     * @param data 引擎结束返回的数据
     */
    fun speechStop(data: String?) {
        mEngineStarted = false

        (mContext as Activity).runOnUiThread {
            mPlayerPaused = false
        }

        // Focus is released on every engine stop, which is why startEngine always requests it
        // again.
        if (mPlaybackNowAuthorized) {
            mAudioManager?.abandonAudioFocus(mAFChangeListener)
            mPlaybackNowAuthorized = false
        }
    }

    /**
     * 引擎出错，将错误信息回调给外界
     *
     * @param data 引擎出错返回的数据
     */
    fun speechError(data: String?) {

        (mContext as Activity).runOnUiThread {
            // Only JSON carrying both err_code and err_msg is forwarded. getInt makes a
            // non-integer err_code throw, which skips the forward. The callback receives the
            // original string, not the parsed object.
            try {
                val resJson = JSONObject(data)
                if (!resJson.has("err_code") || !resJson.has("err_msg")) {
                    return@runOnUiThread
                }
                resJson.getInt("err_code")
                data?.let { mTtsCallBack?.speechTtsError(it) }

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun speechTtsAudioData(data: String?) {
    }

    fun speechStartSynthesis(data: String) {
        (mContext as Activity).runOnUiThread {
            // The start-synthesis payload becomes the key for the sentence at mTtsSynthesisIndex.
            // Playback messages later arrive with that key, which is how a played sentence is
            // matched back to its index even after synthesis has moved ahead.
            updateSynthesisMap(data)

            // Redraws with an empty id so that the blue synthesis highlight follows the new index.
            updateTtsResultText("")
        }
    }

    fun speechFinishSynthesis(data: String?) {
        (mContext as Activity).runOnUiThread {
            if (!mTtsSynthesisFromPlayer) //如果不是由播放引擎回调触发的，属于自动播放下一个句子
            {
                // Chaining each finished synthesis to the next one synthesizes the sentences one
                // after another without the app calling triggerSynthesis again.
                synthesisNextSentence()
            }

        }
    }

    fun speechStartPlaying(data: String) {


        (mContext as Activity).runOnUiThread {
            // Progress restarts for the new sentence; data is the synthesis id used as the map
            // key.
            mTtsPlayingProgress = 0.0

            updateTtsResultText(data)
        }


    }

    fun updatePlayingProgress(data: String?) {
        try {
            // Unlike the start and finish messages, progress messages are JSON, and their reqid is
            // the map key. Missing fields or malformed JSON leave the display unchanged.
            val obj = JSONObject(data)
            if (!obj.has("reqid") || !obj.has("progress")) {
                Log.w(TAG, "Can't find necessary field in progress callback. ")
                return
            }
            val progress = obj.getDouble("progress")
            val playingId = obj.getString("reqid")
            Log.d(TAG,
                "playing id: $playingId, progress in percent: $progress")
            (mContext as Activity).runOnUiThread {
                mTtsPlayingProgress = progress
                updateTtsResultText(playingId)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun speechFinishPlaying(data: String) {

        (mContext as Activity).runOnUiThread {
            // Removing the id keeps the map limited to sentences that have not finished playing.
            // The redraw that follows finds no entry, so it keeps the last mTtsPlayingIndex and
            // shows that sentence fully red at progress 1.0.
            mTtsPlayingProgress = 1.0
            mTtsSynthesisMap.remove(data)
            updateTtsResultText(data)
            if (mTtsSynthesisFromPlayer) { //本次合成触发新一轮合成
                // Retries the synthesis that returned -902. The index was already advanced before
                // that failure, so the same sentence is requested again.
                triggerSynthesis(mLastSyncArguments, true) { }
                mTtsSynthesisFromPlayer = false
            }
        }
    }

    private fun synthesisNextSentence() {
        // Stops at the last sentence: with 3 sentences and index 2, 2 + 1 >= 3 returns. Because of
        // this check the modulo below never wraps; index 1 gives 2 % 3 = 2.
        if (mTtsSynthesisIndex + 1 >= mTtsSynthesisText.size) {
            return
        }
        // Nothing advances after the engine has stopped.
        if (mEngineStarted) {
            val nextIndex = mTtsSynthesisIndex + 1
            mTtsSynthesisIndex = nextIndex % mTtsSynthesisText.size

            triggerSynthesis(mLastSyncArguments, true) { }
        }
    }

    /**
     * Builds a window of at most 16 sentences, starting at the playing sentence (or at 0) and
     * wrapping around the list. It colours the synthesizing sentence blue and the played part of
     * the playing sentence red, then reports that red snippet. Example: sentences Hello and World,
     * playing index 0 at progress 0.5, synthesizing index 1. The text becomes Hello\nWorld\n, the
     * red range is 0..3 (ceil(5 × 0.5) = 3, so Hel), and the blue range is 6..12, including the
     * newline.
     */
    private fun updateTtsResultText(playingId: String) {
        // Snapshot of the synthesis index, used for the blue range throughout the loop.
        val synthesisIndex = mTtsSynthesisIndex

        // Unknown ids, including a finished id already removed from the map, keep the previous
        // playing index.
        if (mTtsSynthesisMap.containsKey(playingId)) {
            mTtsPlayingIndex = mTtsSynthesisMap[playingId]!!
        }

        //要求在这么一小块界面里面显示出来
        val showSentenceNum = Math.min(mTtsSynthesisText.size, 16)
        val showIndex = Math.max(mTtsPlayingIndex, 0)
        val showBuilder = StringBuilder()

        //第一步：生成展示区域的图： 第几行， 第几个字，用map映射，在传给外界展示
        var start = 0
        var end = 0
        var playingStartText = 0
        var playingEndText = 0
        // An empty list gives zero iterations, so the modulo never divides by zero. A synthesizing
        // sentence that falls outside the window leaves the blue range at 0..0.
        for (i in 0 until showSentenceNum) {
            val sentenceIndex = (showIndex + i) % mTtsSynthesisText.size

            if (sentenceIndex == mTtsPlayingIndex) {
                playingStartText = showBuilder.length
            }
            if (sentenceIndex == synthesisIndex) {
                start = showBuilder.length
            }
            showBuilder.append(mTtsSynthesisText[sentenceIndex]).append("\n")

            if (sentenceIndex == mTtsPlayingIndex) {
                val currLen = mTtsSynthesisText[sentenceIndex].length
                // Capped at the sentence length, so a progress above 1 still ends the red range at
                // the end of the sentence text, before its newline.
                playingEndText =
                    (Math.min(Math.ceil(currLen * mTtsPlayingProgress),
                        currLen.toDouble()) + playingStartText).toInt()
            }
            if (sentenceIndex == synthesisIndex) {
                end = showBuilder.length
            }
        }
        val spannableString = SpannableString(showBuilder.toString())
        spannableString.setSpan(ForegroundColorSpan(Color.BLUE),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(Color.RED),
            playingStartText,
            playingEndText,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        val playSnippet = spannableString.subSequence(playingStartText, playingEndText).toString()
        mTtsCallBack?.speechPlayProgress(mapOf(
            "currentIndex" to mTtsPlayingIndex,
            "count" to mTtsSynthesisText.size,
            "currentText" to playSnippet,
            "ttsProgress" to mTtsPlayingProgress
        ))
        setResultText(spannableString)
    }

    private fun updateSynthesisMap(synthesisId: String) {
        // Skips an index past the end of the list, for example after the list has been reset to
        // empty.
        if (mTtsSynthesisIndex < mTtsSynthesisText.size) {
            mTtsSynthesisMap[synthesisId] = mTtsSynthesisIndex
        }
    }

    private fun addSentence(text: String) {
        // Trims every character up to and including the space character, which covers ASCII
        // control characters. Strings made only of punctuation, symbols and whitespace are then
        // dropped: "  ，！ " is dropped, while "Hi!" is kept whole.
        val txt = text.trim { it <= ' ' }
        val regex = "^[\\p{P}\\p{S}\\s]+$"
        val nonePunctuation = txt.matches(regex.toRegex())
        if (txt.isNotEmpty() && !nonePunctuation) {
            mTtsSynthesisText.add(txt)
        }
    }

    /**
     * Clears the sentence list together with every index and map entry tied to it, so nothing
     * still points into the old list. Progress and mLastSyncArguments are left as they are.
     */
    private fun resetTtsContext() {
        mTtsPlayingIndex = -1
        mTtsSynthesisIndex = 0
        mTtsSynthesisFromPlayer = false
        mTtsSynthesisText.clear()
        mTtsSynthesisMap.clear()
    }

    /**
     * Example: the text A。B！！C with punctuation 。！ splits into A, B, an empty string and C.
     * addSentence drops the empty string, which leaves three sentences and returns true.
     */
    private fun prepareTextList(text: String, punctuationMark: String): Boolean {
        resetTtsContext()

        if (mTtsSynthesisText.isEmpty()) {
            // As in addTextList, each character of the punctuation string is one member of a
            // character class. The reset just above always empties the list, so this split always
            // runs.
            val source = text.split("[${Regex.escape(punctuationMark)}]".toRegex())
            for (sentence in source) {
                this.addSentence(sentence)
            }
        }

        Log.d(TAG, "Synthesis text item num: " + mTtsSynthesisText.size)
        return mTtsSynthesisText.isNotEmpty()
    }

    private fun addTextList(params: Map<String, Any?>) {

        // Missing or non-String values fall back to empty strings here, unlike
        // configStartTtsParams, which casts them directly.
        val text = (params["text"] as? String) ?: ""
        val punctuation = (params["punctuation"] as? String) ?: ""
        val append = params["append"] as? Boolean


        // Only append == true keeps the existing sentences and the current synthesis index, so the
        // new sentences go after the old ones.
        if (append == null || !append) {
            resetTtsContext()
        }

        val escapedPunctuation = Regex.escape(punctuation)
        val ttsPunctuationSymbol = "[$escapedPunctuation]"
        val source = text.split(ttsPunctuationSymbol.toRegex())
        for (sentence in source) {
            this.addSentence(sentence)
        }

        Log.d(TAG, "新增 Synthesis text item num: " + mTtsSynthesisText.size)
    }

    /**
     * Acquire audio focus.
     */
    fun acquireAudioFocus() {
        if (mAFChangeListener == null) {
            mAFChangeListener =
                AudioManager.OnAudioFocusChangeListener { focusChange ->
                    when (focusChange) {
                        // Only transient loss, permanent loss and gain are handled; any other
                        // focus change, such as a ducking request, does nothing.
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                            Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT")

                            // Resumes on regain only if the engine was running at the moment focus
                            // was lost.
                            mResumeOnFocusGain = mEngineStarted

                            pausePlayback()
                        }

                        AudioManager.AUDIOFOCUS_LOSS -> {
                            Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS")

                            // A permanent loss never resumes by itself; a later resume call
                            // requests focus again.
                            mResumeOnFocusGain = false

                            pausePlayback()
                            mPlaybackNowAuthorized = false
                        }

                        AudioManager.AUDIOFOCUS_GAIN -> {
                            Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_GAIN, $mResumeOnFocusGain")

                            if (mResumeOnFocusGain) {
                                mResumeOnFocusGain = false

                                resumePlayback()
                            }
                        }
                    }
                }
        }

        if (mAudioManager == null) {
            mAudioManager =
                mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }

        // Uses the stream-based request form. A null manager yields a null result, which counts as
        // not granted.
        val result = mAudioManager?.requestAudioFocus(
            mAFChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        mPlaybackNowAuthorized = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Both wrappers pass empty callbacks, so the focus listener drops the outcome of pause and
     * resume.
     */
    private fun pausePlayback() {
        pause { }
    }

    private fun resumePlayback() {
        resume { }
    }

    /**
     * 反初始化引擎，释放资源
     */
    private fun uninitEngine() {

        if (mSpeechEngine != null) {
            //Destroy engine.
            Log.i(TAG, "引擎析构.")
            mSpeechEngine?.destroyEngine()
            // The reference is cleared so a later initEngine creates a fresh engine. No stop
            // message need follow a destroy, so audio focus is released here as on engine stop.
            mSpeechEngine = null
            speechStop(null)
            Log.i(TAG, "引擎析构完成!")
        }
    }

    /**
     * Get SDK internal log and debug audio path.
     */
    val debugPath: String
        get() {
            // Only a successful lookup is cached, so after an empty-string return the checks run
            // again on the next read.
            if (mDebugPath != null) {
                return mDebugPath!!
            }

            // Returns an empty string, not null, when storage is not mounted, when no external
            // files directory is available, or when it cannot be created.
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                Log.d(TAG, "External storage can be read and write.")
            } else {
                Log.e(TAG, "External storage can't write.")
                return ""
            }

            val externalDir =
                mContext.getExternalFilesDir(null) //getExternalFilesDir(null) will get the external storage path of the directory this software  /android/data/<package>/files
                    ?: return ""
            if (!externalDir.exists()) {
                if (!externalDir.mkdirs()) {
                    Log.e(TAG, "Failed to create debug path.")
                    return ""
                } else {
                    Log.d(TAG, "Create debug path successfully.")
                }
            }
            mDebugPath = externalDir.absolutePath
            return mDebugPath!!
        }
    fun setResultText(text: Spanned?) {}

    fun setResultText(text: String) {}

    /**
     * Holds the log tag, the fallback connection settings and two separate code sets: directives
     * sent with sendDirective and message types matched in onSpeechMessage. Equal numbers in the
     * two sets, such as 1001 and 1400, mean different things.
     */
    companion object {
        private const val TAG = "SpeechDemo"

        private const val DEFAULT_APP_ID = "YOUR_APP_ID"
        private const val ONLINE_TTS_DEFAULT_ADDRESS = "wss://openspeech.bytedance.com"
        private const val ONLINE_TTS_DEFAULT_URI = "/api/v1/tts/ws_binary"

        // Engine directives
        private const val DIRECTIVE_START_ENGINE = 1000
        private const val DIRECTIVE_STOP_ENGINE = 1001
        private const val DIRECTIVE_SYNTHESIS = 1400
        private const val DIRECTIVE_PAUSE_PLAYER = 1500
        private const val DIRECTIVE_RESUME_PLAYER = 1501
        private const val DIRECTIVE_SYNC_STOP_ENGINE = 2001

        // Engine message types
        private const val MSG_ENGINE_START = 1001
        private const val MSG_ENGINE_STOP = 1002
        private const val MSG_ERROR = 1003
        private const val MSG_TTS_AUDIO_DATA = 1400
        private const val MSG_TTS_START_PLAYING = 1401
        private const val MSG_TTS_FINISH_PLAYING = 1402
        private const val MSG_TTS_START_SYNTHESIS = 1403
        private const val MSG_TTS_FINISH_SYNTHESIS = 1404
        private const val MSG_TTS_PLAYING_PROGRESS = 1407
    }
}
