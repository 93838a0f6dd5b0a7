package com.example.popcorn_speech_asr

/**
 * The outcome of one engine call: ret is the engine's or a local code, error the message, and
 * filePath the saved recording where there is one.
 */
data class SpeechOperateResult(
    val result: Boolean,
    val ret: Int?,
    val error: String?,
    val filePath: String? = null
)
