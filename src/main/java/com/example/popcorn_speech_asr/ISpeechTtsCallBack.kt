package com.example.popcorn_speech_asr

/**
 * Synthesis events that reach Dart over the event channel.
 */
interface ISpeechTtsCallBack {
    fun speechPlayProgress(progress: Map<String, Any>)
    fun speechSynthesisProgress(progress: Map<String, Any>)
    fun speechTtsError(error: String)
}
