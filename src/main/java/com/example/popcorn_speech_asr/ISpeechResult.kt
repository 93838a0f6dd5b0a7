package com.example.popcorn_speech_asr

/**
 * Recognition events that reach Dart over the event channel.
 */
interface ISpeechResult {
    fun speechRecordResult(result: String, isFinal: Boolean)
    fun connectStatus(status: Boolean)
    fun speechError(error: String)
}
