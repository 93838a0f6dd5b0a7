/*
 * Wraps a SpeechEngine SDK recognizer behind ISpeechAsr, driven by initEngine, optionally
 * prepareEnvironment, then startEngine and stopEngine, and finally destroy. Init and start
 * arguments arrive as string-keyed maps and are copied into engine options. The engine then calls
 * onSpeechMessage, which forwards partial results, final results and errors to the registered
 * ISpeechResult on the UI thread. Audio chunks from the engine accumulate in mRecordBuffer after a
 * successful start, and stopEngine writes them as a 16-bit PCM WAV file into AsrFileManager's
 * record directory. The header's sample rate and channel count come from the init arguments, so
 * init must run before start for the file to match.
 */
package com.example.popcorn_speech_asr

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.util.Log
import com.bytedance.speech.speechengine.SpeechEngine
import com.bytedance.speech.speechengine.SpeechEngineGenerator
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.random.Random

/**
 * One instance both drives the engine and receives its events, because initEngine registers it as
 * the listener; mContext must be an Activity for prepareEnvironment to work and for callbacks to
 * reach mSpeechResultBack.
 */
class SpeechAsr(private val mContext: Context): ISpeechAsr, SpeechEngine.SpeechListener {
    // 引擎
    private var mSpeechEngine: SpeechEngine? = null
    // 异步事件回调接口
    private var mSpeechResultBack: ISpeechResult? = null
    // 引擎是否启动
    private var mEngineStarted = false
    // 文档管理工具
    private val mFileManager: AsrFileManager = AsrFileManager(mContext)

    // 录音信息
    private var mSampleRate = 16000
    /**
     * Channel count written into the WAV header; only the init argument channel changes it, while
     * upChannel goes to the engine and never affects the header.
     */
    private var mChannel = 1
    /**
     * Always 16, since no argument changes it; with the defaults one second of audio is 16000 × 1
     * × 16 / 8 = 32000 bytes.
     */
    private var mBitsPerSample = 16
    /**
     * Filled by type-1200 callbacks and emptied only when startEngine succeeds; stopEngine does
     * not clear it, so a second stop without a new start saves the same bytes again.
     */
    private var mRecordBuffer = ByteArray(0)

    // 销毁asr引擎
    override fun destroy(result: (SpeechOperateResult) -> Unit) {
        // Destroying nulls the engine, so a later initEngine builds a new one; success is reported
        // even when there was no engine.
        uninitEngine()
        result(SpeechOperateResult(true, null, null))
    }

    // 初始化asr引擎
    // args: 初始化参数
    override fun initEngine(argument: Map<String, Any>, result: (SpeechOperateResult) -> Unit) {
        // 引擎初始化逻辑
        if (mSpeechEngine == null) {
            // The engine is created and given the context only once; repeated initEngine calls
            // reuse it but still rerun configInitParams below.
            Log.i("SpeechDemo", "创建引擎.")
            // 创建引擎对象
            mSpeechEngine = SpeechEngineGenerator.getInstance()
            // 创建引擎
            mSpeechEngine?.createEngine()
            // 设置Context
            mSpeechEngine?.setContext(mContext)
        }
        Log.d("SpeechDemo", "SDK 版本号: ${mSpeechEngine?.getVersion()}")

        Log.i("SpeechDemo", "配置初始化参数.")
        // 配置初始化参数
        configInitParams(argument)

        Log.i("SpeechDemo", "引擎初始化.")
        // 引擎完成初始化
        val returnValue = mSpeechEngine?.initEngine()
        // A null return means there is no engine; any nonzero code is passed back as the error
        // code, and the listener is then left unset, so this instance receives no callbacks.
        if (returnValue == null || returnValue != 0) {
            val errMsg = "初始化失败，返回值: $returnValue"
            Log.e("SpeechDemo", errMsg)
            result(SpeechOperateResult(false, returnValue, errMsg))
            return
        }

        // 初始化通知
        Log.i("SpeechDemo", "设置消息监听")
        mSpeechEngine?.setListener(this)

        // 初始化成功
        result(SpeechOperateResult(true, null, null))
    }

    // 准备环境
    // args: 环境参数
    override fun prepareEnvironment(argument: Map<String, Any?>, result: (SpeechOperateResult) -> Unit) {
        val appContext = mContext.applicationContext
        // The cast throws ClassCastException when mContext is not an Activity, so this method
        // needs an Activity context even though initEngine does not.
        val application = (mContext as Activity).application
        val environmentResult = SpeechEngineGenerator.PrepareEnvironment(appContext, application)
        result(SpeechOperateResult(environmentResult, null, null))
    }

    // 启动引擎
    // args: Asr开启参数
    override fun startEngine(argument: Map<String, Any?>, result: (SpeechOperateResult) -> Unit) {
        Log.i("SpeechDemo", "配置启动参数.")
        // Runs before the null check below, so with no engine every ?. option call is skipped; the
        // type casts inside still run, and a wrongly typed value throws.
        configStartAsrParams(argument)

        if (mSpeechEngine == null) {
            result(SpeechOperateResult(false, 9999, "启动前引擎前，引擎未初始化"))
            return
        }

        // Auto stop is off unless the caller's autoStop argument, set by configStartAsrParams,
        // asks for it.
        if (argument["autoStop"] == null) mSpeechEngine!!.setOptionBoolean("asr_auto_stop", false)

        Log.i("SpeechDemo", "关闭引擎（同步）")
        Log.i("SpeechDemo", "Directive: DIRECTIVE_SYNC_STOP_ENGINE")
        // 同步关闭上次的引擎
        val directiveCode = mSpeechEngine!!.sendDirective(
            2001, 
            ""
        )
        // A start is not attempted when ending the previous session fails, so that session and
        // mRecordBuffer stay as they were.
        if (directiveCode != 0) {
            Log.e("SpeechDemo", "send directive syncstop failed, $directiveCode")
            result(SpeechOperateResult(false, directiveCode, "启动前结束上次引擎失败，返回值:$directiveCode"))
            return
        }

        Log.i("SpeechDemo", "启动引擎")
        // 向引擎发送开启
        Log.i("SpeechDemo", "Directive: DIRECTIVE_START_ENGINE")
        val directiveCodeStart = mSpeechEngine!!.sendDirective(1000, "")
        // -700 gets its own message asking the caller to check the environment; every other
        // nonzero code gets a generic message.
        if (directiveCodeStart == -700) {
            result(SpeechOperateResult(
                false, 
                directiveCodeStart, 
                "启动引擎失败,需要检查环境，返回值:$directiveCodeStart"
            ))
            return
        }
        if (directiveCodeStart != 0) {
            result(SpeechOperateResult(
                false, 
                directiveCodeStart, 
                "启动引擎失败，返回值:$directiveCodeStart"
            ))
            return
        }
        else {
            // The buffer is emptied only on a successful start, so a failed start keeps the
            // previous session's audio.
            mRecordBuffer = ByteArray(0)
            result(SpeechOperateResult(true, directiveCodeStart, null))
        }
    }

    // 结束引擎
    override fun stopEngine(result: (SpeechOperateResult) -> Unit) {
        // Returns the same 9999 code as startEngine when no engine exists, and no file is written.
        if (mSpeechEngine == null) {
            result(SpeechOperateResult(false, 9999, "结束引擎前，引擎未初始化"))
            return
        }

        // 同步关闭引擎
        val directiveCode = mSpeechEngine!!.sendDirective(
            2001, 
            ""
        )
        if (directiveCode != 0) {
            Log.e("SpeechDemo", "send directive syncstop failed, $directiveCode")
            result(SpeechOperateResult(false, directiveCode, "启动前结束上次引擎失败，返回值:$directiveCode"))
            return
        }

        // The name is date, time and a random number from 0 to 9999, so two stops in the same
        // second clash only if the random parts match.
        val fileName = generateRecorderFileName()
        val filePath = mFileManager.getDirectory(AsrFileManager.DirectoryType.ASR_RECORD) + "/" + fileName
        // Whatever mRecordBuffer holds is written, even when it is empty: zero bytes gives a
        // 44-byte file that is only a header, with ChunkSize 36.
        val saveStatus = saveAudioDataAsWav(mRecordBuffer, mSampleRate, mChannel, mBitsPerSample, filePath)
        // Stop reports success whether or not the file was written; only the extra file-path
        // argument tells the caller that the WAV exists.
        if (saveStatus) {
            result(SpeechOperateResult(true, directiveCode, null, filePath))
        }
        else {
            result(SpeechOperateResult(true, directiveCode, null))
        }
    }

    // 异步事件回调设置
    override fun setSpeechResultBack(callBack: ISpeechResult) {
        // A later call replaces the earlier target, and events that arrive before any call are
        // dropped at the ?. in speechAsrResult and speechError.
        mSpeechResultBack = callBack
    }

    // 配置初始化参数
    // argument: 初始化参数
    private fun configInitParams(argument: Map<String, Any>) {
        // 设置引擎名称
        mSpeechEngine?.setOptionString("engine_name", "asr")

        // 开启debug时，配置日志文件路径和日志级别
        val debugValue = argument["debug"]
        // Only a Boolean true turns debug on; a string such as "true" compares unequal and leaves
        // logging off.
        if (debugValue != null && debugValue == true) {
            mSpeechEngine?.setOptionString(
                "debug_path", 
                mFileManager.getDirectory(AsrFileManager.DirectoryType.ASR_LOG)
            )
            mSpeechEngine?.setOptionString("log_level", "DEBUG")
        }

        // 设置用户信息
        if (argument["userId"] is String) {
            mSpeechEngine?.setOptionString("uid", argument["userId"] as String)
        }

        // 设置设备信息
        if (argument["deviceId"] is String) {
            mSpeechEngine?.setOptionString("device_id", argument["deviceId"] as String)
        }

        // 设置使用系统录音机录音
        mSpeechEngine?.setOptionString(
            "recorder_data_source_type",
            "Recorder"
        )

        // 配置asr录音路径
        val saveRecord = argument["saveRecord"]
        // As with debug, only a Boolean true counts; besides setting the engine's record path,
        // this also turns on the recorder audio callback option.
        if (saveRecord != null && saveRecord == true) {
            val recordPath = mFileManager.getDirectory(AsrFileManager.DirectoryType.ASR_RECORD)
            mSpeechEngine?.setOptionString("asr_rec_path", recordPath)
            // 同时启用回调
            mSpeechEngine?.setOptionBoolean("enable_rec_audio_callback", true)
        }

        // 设置识别服务地址
        val address = argument["address"] as? String ?: "wss://openspeech.bytedance.com"
        // Through as?, a missing or non-String value falls back to the default instead of
        // throwing; the same holds for uri, appId and cluster.
        mSpeechEngine?.setOptionString("asr_address", address)

        val uri = argument["uri"] as? String ?: "/api/v3/sauc/bigmodel"
        mSpeechEngine?.setOptionString("asr_uri", uri)

        // [Required] 声控的appid信息,需要替换为您实际的appID
        val appId = argument["appId"] as? String ?: "YOUR_APP_ID"
        mSpeechEngine?.setOptionString("appid", appId)

        // [Required] 声控的token信息
        if (argument["token"] is String) {
            // Unlike appId, the token has no default: a missing or non-String token sets no option
            // at all.
            mSpeechEngine?.setOptionString("token", argument["token"] as String)
        }

        // 资源信息ID
        if (argument["resourceId"] is String) {
            mSpeechEngine?.setOptionString("resource_id", argument["resourceId"] as String)
        }

        // 设置协议类型
        mSpeechEngine?.setOptionInt("protocol_type", 1)

        // 配置cluster信息
        val cluster = argument["cluster"] as? String ?: "YOUR ASR CLUSTER"
        Log.i("SpeechDemo", "Current cluster: $cluster")
        mSpeechEngine?.setOptionString("asr_cluster", cluster)

        // [可选] asr的网络连接超时时长
        if (argument["connTimeout"] is Int) {
            // These is Int checks mean a Long or Double from the caller is skipped without notice,
            // here and for every numeric option below.
            mSpeechEngine?.setOptionInt(
                "asr_conn_timeout", 
                argument["connTimeout"] as Int
            )
        }

        // [可选] asr的网络接收超时时长
        if (argument["recvTimeout"] is Int) {
            mSpeechEngine?.setOptionInt(
                "asr_recv_timeout", 
                argument["recvTimeout"] as Int
            )
        }

        // [可选] asr的请求失败时重试次数
        if (argument["maxRetry"] is Int) {
            mSpeechEngine?.setOptionInt(
                "asr_max_retry_times", 
                argument["maxRetry"] as Int
            )
        }

        // [可选]录音采样率，默认为16000
        if (argument["sampleRate"] is Int) {
            // Stored before being passed on so the WAV header in stopEngine uses the same rate;
            // for example, sampleRate 8000 with one channel gives byteRate 8000 × 1 × 16 / 8 =
            // 16000.
            mSampleRate = argument["sampleRate"] as Int
            mSpeechEngine?.setOptionInt("sample_rate", argument["sampleRate"] as Int)
        }

        // [可选]录音声道数，默认为1
        if (argument["channel"] is Int) {
            mChannel = argument["channel"] as Int
            mSpeechEngine?.setOptionInt("channel", argument["channel"] as Int)
        }

        // [可选]目标声道数
        if (argument["upChannel"] is Int) {
            mSpeechEngine?.setOptionInt("up_channel", argument["upChannel"] as Int)
        }
    }

    // 配置启动Asr参数
    // params: Asr启动参数
    private fun configStartAsrParams(params: Map<String, Any?>) {
        // 可选：是否自动停止识别
        params["autoStop"]?.let {
            // Each start option is applied only when present and non-null; the as casts throw
            // ClassCastException on a wrongly typed value, unlike the is checks in
            // configInitParams.
            mSpeechEngine?.setOptionBoolean("asr_auto_stop", it as Boolean)
        }

        // 可选：开启顺滑化（DDC）
        params["enableDDC"]?.let {
            mSpeechEngine?.setOptionBoolean("asr_enable_ddc", it as Boolean)
        }

        // 可选：启用ITN
        params["enableITN"]?.let {
            mSpeechEngine?.setOptionBoolean("asr_enable_itn", it as Boolean)
        }

        // 可选：识别结果中显示标点
        params["enablePunctuation"]?.let {
            mSpeechEngine?.setOptionBoolean("asr_show_nlu_punctuation", it as Boolean)
        }

        // 可选：去除识别结果尾部的标点符号
        params["disableEndPunctuation"]?.let {
            mSpeechEngine?.setOptionBoolean("asr_disable_end_punc", it as Boolean)
        }

        // 可选：识别语种
        params["language"]?.let {
            mSpeechEngine?.setOptionString("asr_language", it as String)
        }

        // 可选：识别结果输出格式
        params["resultType"]?.let {
            mSpeechEngine?.setOptionString("asr_result_type", it as String)
        }

        // 可选：vad开始静音时长
        params["vadStartSilenceTime"]?.let {
            mSpeechEngine?.setOptionInt("asr_vad_start_silence_time", it as Int)
        }

        // 可选：vad结束静音时长
        params["vadEndSilenceTime"]?.let {
            mSpeechEngine?.setOptionInt("asr_vad_end_silence_time", it as Int)
        }

        // 可选：最长说话时长
        params["maxSpeechDuration"]?.let {
            mSpeechEngine?.setOptionInt("vad_max_speech_duration", it as Int)
        }

        // 可选：是否开启音量回传
        params["getVolume"]?.let {
            mSpeechEngine?.setOptionBoolean("enable_get_volume", it as Boolean)
        }

        // 可选：热词，json字符串
        params["hotWords"]?.let {
            // Hot words are sent as a directive instead of an option, and the directive's return
            // code is ignored.
            setHotWords(it as String)
        }

        // 可选：替换词，json字符串
        params["correctWords"]?.let {
            mSpeechEngine?.setOptionString("asr_correct_words", it as String)
        }
    }

    // 通过指令将热词设置进引擎
    // hotWords: 要设置的热词信息
    private fun setHotWords(hotWords: String) {
        mSpeechEngine?.sendDirective(1610, hotWords)
    }

    // 远程引擎事件回调
    override fun onSpeechMessage(type: Int, data: ByteArray?, len: Int) {
        // The whole array is decoded whatever len says, and data must be non-null because the !!
        // throws otherwise.
        val message = String(data!!, Charsets.UTF_8)

        // Message types not listed below fall through and nothing happens.
        when (type) {
            // 错误信息
            1003 -> {
                Log.e("SpeechDemo", "Callback: 错误信息: $message")
                speechError(message)
            }

            // 音频数据
            1200 -> {
                Log.i("SpeechDemo", "Callback: ASR 音频数据")
                // Each chunk builds a new array holding the old and new bytes, so the buffer keeps
                // growing until the next successful startEngine.
                mRecordBuffer += data
                Log.i("SpeechDemo", "录音文件大小:" + mRecordBuffer.size)
            }

            // 录音音量
            1600 -> {
                Log.d("SpeechDemo", "Callback: 录音音量")
            }

            // 引擎启动
            1001 -> {
                Log.i("SpeechDemo", "Callback: 引擎启动成功: data: $message")
                mEngineStarted = true
            }

            // 引擎关闭
            1002 -> {
                Log.i("SpeechDemo", "Callback: 引擎关闭: data: $message")
                mEngineStarted = false
            }

            // 所有音频数据
            1210 -> {
                Log.i("SpeechDemo", "Callback: ASR 所有音频数据")
                // This total is only logged; mRecordBuffer is built from the per-chunk messages
                // instead.
                Log.i("SpeechDemo", "录音文件大小:" + data.size)
            }

            // 部分结果
            1201 -> {
                Log.d("SpeechDemo", "Callback: ASR 当前请求的部分结果")
                // Partial and final results take the same path and differ only in isFinal.
                speechAsrResult(data = message, isFinal = false)
            }

            // 最终结果
            1204 -> {
                Log.i("SpeechDemo", "Callback: ASR 当前请求最终结果")
                speechAsrResult(data = message, isFinal = true)
            }

            // 建连成功
            2301 -> {
                Log.i("SpeechDemo", "Callback: 建连成功: data: $message")
            }
        }
    }

    // 单次ASR识别结果
    fun speechAsrResult(data: String?, isFinal: Boolean) {
        (mContext as? Activity)?.runOnUiThread {
            // Nothing is posted when mContext is not an Activity, so the result is then dropped; a
            // null data or an unset callback also drops it.
            data?.let {
                mSpeechResultBack?.speechRecordResult(it, isFinal)
            }
        }
    }

    // ASR错误回调
    fun speechError(data: String?) {
        (mContext as? Activity)?.runOnUiThread {
            // Follows the same rule as speechAsrResult: errors reach the callback only through an
            // Activity context.
            data?.let {
                mSpeechResultBack?.speechError(it)
            }
        }
    }

    // 保存为wav
    fun saveAudioDataAsWav(
        data: ByteArray, 
        sampleRate: Int, 
        channels: Int, 
        bitsPerSample: Int, 
        filePath: String
    ): Boolean {
        // 计算WAV文件的参数
        val byteRate = sampleRate * channels * bitsPerSample / 8
        // With the defaults, blockAlign = 1 × 16 / 8 = 2 bytes per frame and byteRate = 16000 × 2
        // = 32000 bytes per second.
        val blockAlign = channels * bitsPerSample / 8
        val dataSize = data.size

        // 创建一个ByteBuffer来构建WAV头
        val header = ByteBuffer.allocate(44)
        // WAV headers are little-endian, but ByteBuffer defaults to big-endian, so without this
        // call every int and short would be written byte-reversed.
        header.order(ByteOrder.LITTLE_ENDIAN)

        // RIFF chunk descriptor
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        // For example, 32000 bytes of audio gives a ChunkSize of 32036.
        header.putInt(dataSize + 36) // ChunkSize = data size + header size - 8
        header.put("WAVE".toByteArray(Charsets.US_ASCII))

        // fmt sub-chunk
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16) // Subchunk1Size (16 for PCM)
        header.putShort(1.toShort()) // AudioFormat (1 for PCM)
        header.putShort(channels.toShort())
        header.putInt(sampleRate)
        header.putInt(byteRate)
        header.putShort(blockAlign.toShort())
        header.putShort(bitsPerSample.toShort())

        // data sub-chunk
        header.put("data".toByteArray(Charsets.US_ASCII))
        // By this point exactly 44 bytes have been put, matching the allocation, so header.array()
        // below holds the full header.
        header.putInt(dataSize)

        // 写入文件
        try {
            // use closes the stream even when a write fails; an IOException such as a missing
            // directory returns false, while other exceptions propagate.
            FileOutputStream(File(filePath)).use { fos ->
                fos.write(header.array())
                fos.write(data)
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    // 依照年月日时分秒加随机数生成名称
    fun generateRecorderFileName(): String {
        // The pattern is formatted with the default locale and time zone.
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
        val timestamp = dateFormat.format(Date())
        val randomPart = Random.nextInt(10000)
        // The random part is not zero-padded, so names end like _7.wav or _4821.wav.
        return "${timestamp}_$randomPart.wav"
    }

    // 获取调试目录
    private var mDebugPath: String? = null
    /**
     * A path that is found is cached in mDebugPath; a failure returns an empty string and is not
     * cached, so the next call tries again.
     */
    fun getDebugPath(): String {
        mDebugPath?.let { return it }

        val storageState = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED != storageState) {
            Log.e("SpeechDemo", "External storage can't write.")
            return ""
        }

        Log.d("SpeechDemo", "External storage can be read and write.")
        // getExternalFilesDir can return null, which also yields an empty string.
        val debugPath = mContext.getExternalFilesDir(null) ?: return ""

        if (!debugPath.exists()) {
            if (!debugPath.mkdirs()) {
                Log.e("SpeechDemo", "Failed to create debug path.")
                return ""
            }
            Log.d("SpeechDemo", "Create debug path successfully.")
        }

        mDebugPath = debugPath.absolutePath
        return mDebugPath!!
    }

    // 销毁引擎
    private fun uninitEngine() {
        // After the first destroy, further calls do nothing, and nulling the field is what lets
        // initEngine create a new engine.
        if (mSpeechEngine != null) {
            Log.i("SpeechDemo", "引擎析构.")
            mSpeechEngine!!.destroyEngine()
            mSpeechEngine = null
            Log.i("SpeechDemo", "引擎析构完成!")
        }
    }
}
