/*
 * Answers calls on the hume_sdk method channel with fixed replies and does no other work:
 * identifier and version queries return an empty string or "-1", event and setup calls return
 * true, and unknown methods get notImplemented. No arguments are read, so the results do not
 * depend on what Dart sends. The handler is live from onAttachedToEngine until
 * onDetachedFromEngine clears it.
 */
package com.xyz.popcorn_app

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class HumeGoogleUtil: FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel : MethodChannel
    private lateinit var context: Context
    private val humeChannel = "com.ciweiabc.popcorn/hume_sdk"
    private var oaidResult: MethodChannel.Result? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, humeChannel)
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }


    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every method name is printed before dispatch, unknown ones included.
        showToast("调用 ${call.method}")
        when (call.method) {
            "getChannel" -> {
                result.success("")
            }
            "registerEvent" -> {
                result.success(true)
            }
            "purchaseEvent" -> {
                result.success(true)
            }
            "initAppLog" -> {
                result.success(true)
            }
            "getSDKVersion" -> {
                result.success("")
            }

            "getIMEI" -> {
                result.success("")
            }
            "getOAID" -> {
                // Unlike getIMEI and getChannel, which reply with an empty string, this replies
                // "-1", as getMacAddress does.
                result.success("-1")

            }
            "getMacAddress" -> {
                result.success("-1")
            }
            "trackEvent" -> {
                result.success(true)
            }
            "setUserUniqueID" -> {
                result.success(true)
            }

            else -> {
                result.notImplemented()
            }
        }

    }

    /**
     * Only prints to standard output, and no toast is shown.
     */
    private fun showToast(msg: String) {
        println(msg)

    }
}
