/*
 * Callback through which an evaluator reports voice-activity status as a map.
 */
package com.xyz.plugin.speech_evaluation

/**
 * Vad 状态处理
 *
 */
interface SpeechVadResult {
    fun onVadStatus(vadMap: Map<String, Any>)
}
