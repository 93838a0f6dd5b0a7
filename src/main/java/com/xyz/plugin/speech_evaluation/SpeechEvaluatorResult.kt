/*
 * Callback pair through which an evaluation reports either its result text or its error text.
 */
package com.xyz.plugin.speech_evaluation

/**
 * 评测回调
 *
 */
interface SpeechEvaluatorResult {
    fun onResult(result: String)
    fun onError(error: String)
}
