package com.example.popcorn_speech_asr

/**
 * Speech recognition as the plugin drives it. Each call answers once through its result callback.
 */
interface ISpeechAsr {
    fun destroy(result: (SpeechOperateResult) -> Unit)
    fun initEngine(argument: Map<String, Any>, result: (SpeechOperateResult) -> Unit)
    fun prepareEnvironment(argument: Map<String, Any?>, result: (SpeechOperateResult) -> Unit)
    fun startEngine(argument: Map<String, Any?>, result: (SpeechOperateResult) -> Unit)
    fun stopEngine(result: (SpeechOperateResult) -> Unit)
    fun setSpeechResultBack(callBack: ISpeechResult)
}
