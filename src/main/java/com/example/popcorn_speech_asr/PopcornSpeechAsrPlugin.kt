/*
 * Bridges a Flutter app to native speech recognition (ASR) and text-to-speech (TTS) engines. Dart
 * calls come in on the "popcorn_speech_asr" method channel, go to the matching engine method, and
 * each engine's completion callback replies with a map holding result, error and ret. Ongoing
 * output (recognition text, connection state, playback and synthesis progress, errors) arrives
 * through the ISpeechResult and ISpeechTtsCallBack overrides. It is pushed as single-key maps over
 * the "popcorn_speech_asr_data" event stream. The engines exist only after onAttachedToActivity,
 * so any engine call before that throws UninitializedPropertyAccessException.
 */
package com.example.popcorn_speech_asr

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class PopcornSpeechAsrPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, EventChannel.StreamHandler,
  ISpeechResult, ISpeechTtsCallBack {
  private lateinit var channel : MethodChannel
  private lateinit var eventChannel: EventChannel
  /**
   * Set while Dart listens to the event stream and null otherwise; every event method uses a safe
   * call on it, so events sent with no listener are dropped.
   */
  private var events: EventSink? = null
  /**
   * Assigned in onAttachedToActivity because the engines are built from the Activity, not from the
   * engine binding.
   */
  private lateinit var mSpeechAsr: ISpeechAsr
  private lateinit var mSpeechTts: ISpeechTts

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "popcorn_speech_asr")
    channel.setMethodCallHandler(this)
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "popcorn_speech_asr_data")
    eventChannel.setStreamHandler(this)
  }

  override fun onListen(arguments: Any?, events: EventSink?) {
    this.events = events
  }

  override fun onCancel(arguments: Any?) {
    events = null
  }

  /**
   * Each branch replies only from inside the engine callback, so the Dart future stays pending
   * until the engine calls back. A null error becomes an empty string, so Dart always gets a
   * String under "error".
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "prepareEnvironment" -> {
        // Because of type erasure, this cast checks only that the argument is a Map and not its
        // key or value types. Any non-map argument, including null, takes the else branch.
        val params = call.arguments as? Map<String, Any>
        if (params != null) {
          mSpeechAsr.prepareEnvironment(params) { data ->
            result.success(mapOf("result" to data.result, "error" to (data.error ?: ""), "ret" to data.ret))
          }
        } else {
          // The reply for bad arguments has no "ret" key, unlike the callback replies, so Dart
          // code must allow for it being absent.
          result.success(mapOf("result" to false, "error" to "参数类型错误"))
        }
      }
      "startEngine" -> {
        val params = call.arguments as? Map<String, Any>
        if (params != null) {
          mSpeechAsr.startEngine(params) { data ->
            result.success(mapOf("result" to data.result, "error" to (data.error ?: ""), "ret" to data.ret))
          }
        } else {
          result.success(mapOf("result" to false, "error" to "参数类型错误"))
        }
      }
      "stopEngineResult" -> {
        mSpeechAsr.stopEngine { data ->
          result.success(mapOf("result" to data.result, "error" to (data.error ?: ""), "ret" to data.ret, "filePath" to data.filePath))
        }
      }
      "destroyEngine" -> {
        mSpeechAsr.destroy { data ->
          result.success(mapOf("result" to data.result, "error" to (data.error ?: ""), "ret" to data.ret))
        }
      }
      "initAsrEngine" -> {
        val params = call.arguments as? Map<String, Any>
        if (params != null) {
          mSpeechAsr.initEngine(params) { data ->
            result.success(mapOf("result" to data.result, "error" to (data.error ?: ""), "ret" to data.ret))
          }
        } else {
          result.success(mapOf("result" to false, "error" to "参数类型错误"))
        }
      }
      "initTtsEngine" -> {
        val params = call.arguments as? Map<String, Any>
        if (params != null) {
          mSpeechTts.initEngine(params) { data ->
            result.success(mapOf("result" to data.result, "error" to (data.error ?: ""), "ret" to data.ret))
          }
        } else {
          result.success(mapOf("result" to false, "error" to "参数类型错误"))
        }
      }
      "synthesisTtsEngine" -> {
        val params = call.arguments as? Map<String, Any>
        if (params != null) {
          mSpeechTts.triggerSynthesis(params, false) { data ->
            result.success(mapOf("result" to data.result, "error" to (data.error ?: ""), "ret" to data.ret))
          }
        } else {
          result.success(mapOf("result" to false, "error" to "参数类型错误"))
        }
      }
      "startTtsEngine" -> {
        val params = call.arguments as? Map<String, Any>
        if (params != null) {
          mSpeechTts.startEngine(params) { data ->
            result.success(mapOf("result" to data.result, "error" to (data.error ?: ""), "ret" to data.ret))
          }
        } else {
          result.success(mapOf("result" to false, "error" to "参数类型错误"))
        }
      }
      "stopTtsEngine" -> {
        mSpeechTts.stopEngine { data ->
          result.success(mapOf("result" to data.result, "error" to (data.error ?: ""), "ret" to data.ret))
        }
      }
      "pauseTtsEngine" -> {
        mSpeechTts.pause { data ->
          result.success(mapOf("result" to data.result, "error" to (data.error ?: ""), "ret" to data.ret))
        }
      }
      "resumeTtsEngine" -> {
        mSpeechTts.resume { data ->
          result.success(mapOf("result" to data.result, "error" to (data.error ?: ""), "ret" to data.ret))
        }
      }
      "destroyTtsEngine" -> {
        mSpeechTts.destroy { data ->
          result.success(mapOf("result" to data.result, "error" to (data.error ?: ""), "ret" to data.ret))
        }
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the method handler is cleared here; the engines are released in onDetachedFromActivity.
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Both engines are rebuilt on every attach and register this plugin as their listener, so
    // their callbacks feed the event stream below.
    mSpeechAsr = SpeechAsr(binding.activity)
    mSpeechAsr.setSpeechResultBack(this)
    mSpeechTts = SpeechTts(binding.activity)
    mSpeechTts.setTtsResultBack(this)
  }

  override fun onDetachedFromActivity() {
    // Empty callbacks are passed because no Dart call is waiting, so the teardown outcome is
    // discarded.
    mSpeechAsr.destroy { }
    mSpeechTts.destroy { }
  }

  /**
   * Nothing happens on a configuration change, so the engines are neither destroyed nor recreated
   * and keep the Activity they were built with.
   */
  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

  }

  /**
   * Each event is a one-entry map whose key names its kind, so Dart can tell events apart by key.
   * For example, a final result "hi" is sent as recordResult mapped to {result: "hi", isFinal:
   * true}.
   */
  override fun speechRecordResult(result: String, isFinal: Boolean) {
    val data = mapOf<String, Any>(
      "recordResult" to mapOf<String, Any>("result" to result, "isFinal" to isFinal)
    )
    events?.success(data)
  }

  override fun connectStatus(status: Boolean) {
    val data = mapOf<String, Any>(
      "connectStatus" to status
    )
    events?.success(data)
  }

  override fun speechError(error: String) {
    val data = mapOf<String, Any>(
      "speechError" to error
    )
    events?.success(data)
  }

  /**
   * TTS progress maps are forwarded unchanged, nested under a key that separates playback progress
   * from synthesis progress.
   */
  override fun speechPlayProgress(progress: Map<String, Any>) {
    val data = mapOf<String, Any>(
      "ttsPlayProgress" to progress
    )
    events?.success(data)
  }

  override fun speechSynthesisProgress(progress: Map<String, Any>) {
    val data = mapOf<String, Any>(
      "ttsSynthesisProgress" to progress
    )
    events?.success(data)
  }

  override fun speechTtsError(error: String) {
    val data = mapOf<String, Any>(
      "ttsError" to error
    )
    events?.success(data)
  }
}
