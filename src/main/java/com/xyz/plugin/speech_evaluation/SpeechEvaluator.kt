/*
 * Declares the operations the plugin forwards from Dart: setup, live recording, file evaluation,
 * playback control, stop or cancel, and queries about the last recording. Outcomes that finish
 * later return through SpeechEvaluatorResult. Live progress during start arrives through its three
 * lambdas.
 */
package com.xyz.plugin.speech_evaluation

/**
 * 口语评测接口
 *
 * 实现的具体类为 ShengtongEvaluator
 *
 */
interface SpeechEvaluator {

    /**
     * Values meant for the mode argument of start; the plugin passes Dart's string through without
     * checking it against these.
     */
    companion object {
        //评测模式
        const val MODE_SENTENCE = "sentence"
        const val MODE_PARAGRAPH = "paragraph"
        const val MODE_WORD = "word"
    }

    //Vad返回
    fun setVadResult(result: SpeechVadResult)

    fun init(
        appKey: String?, appSecret: String?, userId: String?, showLog: Boolean?,
        engineType: Int?, resourcePath: String?, result: SpeechEvaluatorResult
    )

    fun start(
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
        realTimeFeedBack: (data: Any) -> Unit,
        recordStatus: (success: Boolean) -> Unit,
        recordFail: (error: String) -> Unit
    )

    fun startFile(params: Map<String, Any>, result: SpeechEvaluatorResult)
    
    fun stopPlay()
    
    fun playback()
    
    fun stop(result: SpeechEvaluatorResult)

    fun cancel()

    fun destroy()

    fun getLastRecordPath() : String

    fun getLastRecordConfig():Map<String, Any?>
}
