/*
 * Bridges Flutter method-channel calls to the AppLog, GameReportHelper and HumeSDK libraries and
 * to device identifier lookups. onAttachedToEngine stores the application context and registers
 * the handler. The ActivityAware callbacks keep the current Activity, or null while detached, for
 * initAppLog to pass to AppLog.init. Most methods reply at once, but getOAID stores its Result in
 * oaidResults and starts a DemoHelper lookup; onIdsValid later posts to the main thread and
 * answers all stored Results with the same ids.
 */
package com.xyz.popcorn_app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.bytedance.applog.game.GameReportHelper
import com.bytedance.hume.readapk.HumeSDK
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class HumeUtil: FlutterPlugin, MethodChannel.MethodCallHandler, DemoHelper.AppIdsUpdater, ActivityAware {
    private lateinit var channel : MethodChannel
    private lateinit var context: Context
    private val humeChannel = "com.ciweiabc.popcorn/hume_sdk"
    private var activity: Activity? = null
    // 这一堆是构建 oaid 的 sdk需要用
    private val oaidResults = mutableListOf<MethodChannel.Result>()


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, humeChannel)
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }


    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        this.activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        this.activity = null
    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        showToast("调用 ${call.method}")
        when (call.method) {
            "getChannel" -> {
                val channel = HumeSDK.getChannel(context)
                // An empty channel from HumeSDK is replaced by "ciweiabc", so Dart does not
                // receive an empty string here.
                result.success(if (channel.isEmpty()) "ciweiabc" else channel)
            }
            "registerEvent" -> {
                val registerChannel = call.argument<String>("registerChannel")
                GameReportHelper.onEventRegister(registerChannel, true)
                showToast("新注册用户：${registerChannel}")
                result.success(true)
            }
            "purchaseEvent" -> {
                val productType = call.argument<String>("productType")
                val skuName = call.argument<String>("skuName")
                val skuId = call.argument<String>("skuId")
                // Missing numbers and flags fall back to 0 or false while missing strings stay
                // null, so a call carrying only skuName reports quantity 0, amount 0 and success
                // false.
                val quantity = call.argument<Int>("quantity") ?: 0
                val payChannel = call.argument<String>("payChannel")
                val currency = call.argument<String>("currency")
                val success = call.argument<Boolean>("success") ?: false
                val amount = call.argument<Int>("amount") ?: 0
                showToast("支付成功${skuName}")
                GameReportHelper.onEventPurchase(productType, skuName, skuId, quantity, payChannel, currency, success, amount)
                result.success(true)

            }
            "initAppLog" -> {
                val debug = call.argument<Boolean>("debug") ?: false
                val appId = call.argument<String>("appId") ?: ""
                // A missing channel argument becomes "ciweiabcdebug", while an explicitly empty
                // one is turned into "ciweiabc" later by initAppLog.
                val channel = call.argument<String>("channel") ?: "ciweiabcdebug"
                // Without an appId, AppLog is left uninitialised and Dart gets false instead of an
                // error.
                if (appId.isEmpty()) {
                    result.success(false)
                }else {
                    initAppLog(debug, appId, channel)
                    showToast("激活")
                    result.success(true)
                }
            }
            "getSDKVersion" -> {
                val version = HumeSDK.getVersion()
                result.success(version)
            }

            "getIMEI" -> {
                result.success(getIMEI())
            }
            "getOAID" -> {
                // The reply is deferred until onIdsValid, which answers every getOAID still
                // waiting.
                oaidResults.add(result)
                // Each call builds a new DemoHelper with this plugin as its callback, so
                // overlapping getOAID calls can each lead to onIdsValid. The first of these
                // answers and clears every stored Result, and later ones find the list empty.
                val demoHelper = DemoHelper(this, "msaoaidsec")
                demoHelper.getDeviceIds(context)
            }
            "getMacAddress" -> {
                result.success(getMacAddress(context))
            }
            "trackEvent" -> {
                // Null arguments become an empty map, which trackEvent drops because it has no
                // eventName, and arguments that are not a map make this cast throw.
                trackEvent((call.arguments ?: mutableMapOf<String, Any>()) as Map<String, Any>)
                result.success(true)
            }
            "setUserUniqueID" -> {
                val userId = call.argument<String>("userId")
                AppLog.setUserUniqueID(userId)
                showToast("设置用户：${userId}")
                result.success(true)
            }

            else -> {
                result.notImplemented()
            }
        }

    }
    /**
     * Calls without a String eventName are dropped. Properties are converted to a JSONObject, so
     * {eventName: "play", properties: {id: 3}} sends onEventV3("play", {"id":3}). Properties that
     * are not a map make the safe cast yield null, and the event then goes out without parameters.
     */
    private fun trackEvent(arguments: Map<String, Any>) {
        val eventName = arguments["eventName"] as? String
        if (eventName == null) {
            return
        }
        val properties = arguments["properties"] as? Map<Any, Any?>
        if (properties != null) {
            val jsonParams = JSONObject(properties)
            println(jsonParams)
            AppLog.onEventV3(eventName, jsonParams)
        } else {
            AppLog.onEventV3(eventName)
        }

    }

    /**
     * Fills InitConfig completely before AppLog.init, with IMEI and GAID collection off, auto
     * tracking on and logging only when debug is set, then starts AppLog. With debug true, data is
     * also sent unencrypted.
     */
    private fun initAppLog(debug: Boolean, appId: String, channelName: String) {
        val channelName = if (channelName.isEmpty()) "ciweiabc" else channelName
        val config = InitConfig(appId, channelName)
        config.setUriConfig(0)
        config.setImeiEnable(false)
        config.setAutoTrackEnabled(true)
        config.setLogEnable(debug)
        config.setGaidEnabled(false)
        // 开启 playStore 预注册及预注册埋点数据的上报
        config.setEnablePlay(true)
        // This branch only logs, and AppLog.init runs either way, receiving null when no Activity
        // is attached.
        if (activity != null) {
            showToast("activity 不为空")
        } else {
            showToast("activity 空空空空空空空空空空")

        }
        AppLog.init(context, config, activity)
        /**
         * true 加密压缩发送数据到服务器，false 明文非压缩发送到服务器。
         */
        AppLog.setEncryptAndCompress(!debug)
        AppLog.start()
        AppLog.setHeaderInfo("csj_attribution", 1)
    }


    private fun showToast(msg: String) {
        println(msg)
    }

    /**
     * ids may be null and is forwarded unchanged, and if no getOAID is waiting the posted block
     * does nothing.
     */
    override fun onIdsValid(ids: String?) {
        // 可能由非UI线程调用，切换到UI线程更新
        Handler(Looper.getMainLooper()).post {
            // Clearing the list after replying keeps it to one reply per stored result, because a
            // Flutter Result cannot be answered twice.
            oaidResults.forEach { it.success(ids) }
            oaidResults.clear()
        }
    }

    @SuppressLint("HardwareIds")
    fun getIMEI(): String? {
        // Stays "" when READ_PHONE_STATE has not been granted, or when the platform refuses the
        // IMEI anyway, as Android 10 and later do for ordinary apps.
        var imei: String? = ""
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            imei = try {
                // API 26 and later read the imei property and older versions call getDeviceId;
                // either may give null, which is returned as is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telephonyManager.imei else telephonyManager.getDeviceId()
            } catch (e: SecurityException) {
                ""
            }
        }
        return imei
    }

    @SuppressLint("WifiManagerPotentialLeak")
    fun getMacAddress(context: Context): String? {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Reads the current Wi-Fi connection info on each call, using the passed context's
        // application context rather than the stored field.
        return wifi.connectionInfo.macAddress
    }



}
