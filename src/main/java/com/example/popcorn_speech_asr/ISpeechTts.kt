package com.example.popcorn_speech_asr

/**
 * Speech synthesis as the plugin drives it. Each call answers once through its result callback.
 */
interface ISpeechTts {
    fun initEngine(argument: Map<String, Any?>, result: (SpeechOperateResult) -> Unit)
    fun startEngine(argument: Map<String, Any?>, result: (SpeechOperateResult) -> Unit)
    fun triggerSynthesis(argument: Map<String, Any?>, autoNext: Boolean, result: (SpeechOperateResult) -> Unit)
    fun stopEngine(result: (SpeechOperateResult) -> Unit)
    fun destroy(result: (SpeechOperateResult) -> Unit)
    fun pause(result: (SpeechOperateResult) -> Unit)
    fun resume(result: (SpeechOperateResult) -> Unit)
    fun setTtsResultBack(callBack: ISpeechTtsCallBack)
}
