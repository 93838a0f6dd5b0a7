/*
 * Bridges Flutter and an Android speech evaluator. Dart commands arrive on the speech_evaluation
 * method channel, and onMethodCall unpacks them into typed arguments and forwards them to the
 * evaluator. Recording feedback flows back over the speech_evaluation/event channel. The evaluator
 * is built only in onAttachedToActivity, so commands depend on an activity having attached first.
 * The event sink is held from onListen until onCancel, and feedback sent while it is null is
 * dropped. VAD status returns separately, as a vadStatus call on the method channel.
 */
package com.xyz.plugin.speech_evaluation

import com.xyz.plugin.speech_evaluation.impl.ShengtongEvaluator

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter与Android端沟通入口
 */
class SpeechEvaluationPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    EventChannel.StreamHandler {

    companion object {
        private const val REAL_TAG: String = "REAL_TAG"
    }

    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Assigned only in onAttachedToActivity; any command reaching onMethodCall before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var evaluator: SpeechEvaluator

    /**
     * Null until Dart listens on the event channel and again after it cancels; every send uses ?.
     * so events are skipped while it is null.
     */
    private var events: EventChannel.EventSink? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "speech_evaluation")
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "speech_evaluation/event"
        )
        eventChannel.setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        when (call.method) {
            "initSpeechEvaluation" -> {
                // A missing key yields null, which is passed unchanged to the evaluator.
                val appKey: String? = call.argument<String>("appKey")
                val appSecret: String? = call.argument<String>("appSecret")
                val userId: String? = call.argument<String>("userId")
                val showLog: Boolean? = call.argument<Boolean>("showLog")
                val engineType: Int? = call.argument<Int>("engineType")
                val resourcePath: String? = call.argument<String>("resourcePath")

                // Replies to Dart only when the evaluator calls back: true on onResult, false on
                // onError; the value and error text are discarded.
                evaluator.init(
                    appKey, appSecret, userId, showLog, engineType, resourcePath,
                    object : SpeechEvaluatorResult {
                        override fun onResult(value: String) {
                            result.success(true)
                        }
                        override fun onError(error: String) {
                            result.success(false)
                        }
                    }
                )
            }
            "startSpeechEvaluation" -> {
                val mode: String? = call.argument<String>("mode")
                val text: String? = call.argument<String>("text")
                val seek: Int? = call.argument<Int>("seek")
                val refLength: Int? = call.argument<Int>("refLength")
                val audioType: String? = call.argument<String>("audioType")
                val userId: String? = call.argument<String>("userId")
                val serverTimeout: Int? = call.argument<Int>("serverTimeout")
                val errorIds: List<String>? = call.argument<List<String>>("errorIds")
                val pro: Boolean? = call.argument<Boolean>("pro")
                val compress: Int? = call.argument<Int>("compress")
                val slack: Double? = call.argument<Double>("slack")

                // Each feedback event is a map with a single key (realTimeBack, recordStatus or
                // recordFail) so Dart can tell the three kinds apart on one stream; realTimeBack
                // data is turned into text with toString.
                evaluator.start(mode, text, seek, refLength, audioType, userId, serverTimeout, errorIds, pro, compress, slack,
                    realTimeFeedBack = { data ->
                        // 传递数据到 Flutter
                        val realTimeBack = mapOf("realTimeBack" to data.toString())
                        events?.success(realTimeBack)
                    },
                    recordStatus = { recordStatus ->
                        //传递状态到 Flutter
                        val status = mapOf("recordStatus" to recordStatus)
                        events?.success(status)
                    },
                    recordFail = { errorStr ->
                        //传递错误信息到 Flutter
                        val error = mapOf("recordFail" to errorStr)
                        events?.success(error)
                    })

                // Answers true as soon as start returns; results of the recording come later
                // through the event stream.
                result.success(true)
            }
            "stopPlay" -> {
                evaluator.stopPlay()
                result.success(true)
            }
            "startFileEvaluation" -> {
                // Takes the whole argument map unchecked; arguments that are null or not a map
                // make this cast throw.
                @Suppress("UNCHECKED_CAST")
                val map = call.arguments as Map<String, Any>
                evaluator.startFile(map, object : SpeechEvaluatorResult {
                    override fun onResult(value: String) {
                        result.success(value)
                    }

                    override fun onError(error: String) {
                        // Errors also go through success, so Dart gets result or error text on the
                        // same path and must tell them apart itself.
                        result.success(error)
                    }
                })
            }
            "playback" -> {
                evaluator.playback()
                result.success(true)
            }
            "stopSpeechEvaluation" -> {
                evaluator.stop(object : SpeechEvaluatorResult {
                    override fun onResult(value: String) {
                        result.success(value)
                    }

                    override fun onError(error: String) {
                        result.success(error)
                    }
                })
            }
            "cancelSpeechEvaluation" -> {
                evaluator.cancel()
                result.success(true)
            }
            "getLastRecordPath" -> {
                result.success(evaluator.getLastRecordPath())
            }
            "getLastRecordConfig" -> {
                result.success(evaluator.getLastRecordConfig())
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Built here because the evaluator needs the activity; the config-change callbacks are
        // empty, so this instance is kept across them.
        evaluator = ShengtongEvaluator(binding.activity)
        evaluator.setVadResult(object : SpeechVadResult {
            override fun onVadStatus(vadMap: Map<String, Any>) {
                // VAD updates go to Dart as a method call rather than through the event sink, so
                // they do not depend on an event listener.
                channel.invokeMethod("vadStatus", vadMap)
            }
        })
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
        // Releases the evaluator; it is only rebuilt by a later onAttachedToActivity.
        evaluator.destroy()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        this.events = null
    }
}
