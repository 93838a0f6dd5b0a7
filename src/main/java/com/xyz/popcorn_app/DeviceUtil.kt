/*
 * Answers Flutter method-channel calls with display metrics, the navigation bar height in dp, the
 * bluetooth_name setting and the is_pad resource flag. onAttachedToEngine has to run first,
 * because it creates the channel and stores the application context that every branch of
 * onMethodCall reads. onDetachedFromEngine removes the handler so no more calls arrive. Each call
 * is answered once, synchronously, by result.success or notImplemented.
 */
package com.xyz.popcorn_app

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.provider.Settings
import android.util.DisplayMetrics
import com.ciweiabc.popcorn.R
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DeviceUtil : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * The Dart side must use this exact name, because calls sent under any other name never reach
     * onMethodCall.
     */
    private val channelName = "com.ciweiabc.popcorn/device_util"

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, channelName)
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getDeviceSize" -> {
                val displayMetrics = DisplayMetrics()
                if (context is Activity) {
                    (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
                } else {
                    // 当上下文不是Activity时的处理
                    displayMetrics.widthPixels = Resources.getSystem().displayMetrics.widthPixels
                    displayMetrics.heightPixels = Resources.getSystem().displayMetrics.heightPixels
                    displayMetrics.density = Resources.getSystem().displayMetrics.density
                    displayMetrics.densityDpi = Resources.getSystem().displayMetrics.densityDpi
                    displayMetrics.xdpi = Resources.getSystem().displayMetrics.xdpi
                    displayMetrics.ydpi = Resources.getSystem().displayMetrics.ydpi
                }

                val width = displayMetrics.widthPixels
                val height = displayMetrics.heightPixels
                val density = displayMetrics.density
                val densityDpi = displayMetrics.densityDpi
                val xdpi = displayMetrics.xdpi
                val ydpi = displayMetrics.ydpi

                // Width and height are in pixels and density is the scale factor, so Dart can
                // derive dp: for example, 1080 px at density 2.75 is about 393 dp.
                val deviceSize = hashMapOf(
                    "width" to width,
                    "height" to height,
                    "density" to density,
                    "densityDpi" to densityDpi,
                    "xdpi" to xdpi,
                    "ydpi" to ydpi
                )

                result.success(deviceSize)
            }
            "getBottomNavigationBarHeight" -> {
                val bottomNavigationBarHeight = getBottomNavigationBarHeight()
                result.success(bottomNavigationBarHeight)
            }
            "getDeviceUserDefinedName" -> {
                // Settings.Secure.getString returns null when the setting does not exist, and that
                // null is sent to Dart unchanged.
                val deviceUserDefinedName = Settings.Secure.getString(context.contentResolver,"bluetooth_name")
                result.success(deviceUserDefinedName)
            }
            "isPad" -> {
                val isPad = context.resources.getBoolean(R.bool.is_pad)
                result.success(isPad)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Converts the framework's navigation_bar_height dimension from pixels to dp, so 132 px at
     * density 2.75 gives 48.0. getIdentifier returns 0 when no such dimension exists, and that
     * case is reported as 0f. It reads a resource value, not the live window insets.
     */
    private fun getBottomNavigationBarHeight(): Float {
        val resources: Resources = context.resources
        val id: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        //获取NavigationBar的高度
        return if (id > 0) {
            resources.getDimensionPixelSize(id) / resources.displayMetrics.density
        } else {
            0f
        }
    }
}
