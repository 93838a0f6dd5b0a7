/*
 * Android side of a Flutter sound plugin that keeps several sound pool wrappers, each under a
 * string key chosen by the Dart caller. Registration wires one method channel and one event
 * channel to this object and deletes cache files whose names match the sound-pool pattern.
 * "initSoundpool" creates a wrapper only for a new key, "dispose" frees one wrapper or all of
 * them, and every other method goes to the wrapper named by its "key" argument. The event sink
 * from onListen is shared by all wrappers and is handed to a wrapper again before each forwarded
 * call.
 */
package pl.quasavan.soundpool

import android.content.Context
import android.media.AudioManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File

class SoundpoolPlugin : MethodChannel.MethodCallHandler, FlutterPlugin, EventChannel.StreamHandler {
  // 定义两个通道名称
  companion object {
    private const val CHANNEL_NAME = "pl.quasavan/soundpool"
    private const val EVENT_CHANNEL_NAME = "pl.quasavan/soundpool/event"

    /**
     * Entry point for the older Registrar-based embedding; it does the same setup as
     * onAttachedToEngine.
     */
    @JvmStatic
    fun registerWith(registrar: PluginRegistry.Registrar) {
      // 注册插件
      val plugin = SoundpoolPlugin()
      plugin.onRegister(registrar.context(), registrar.messenger())
    }
  }

  // 全局变量声明
  private lateinit var application: Context // 应用上下文
  /**
   * Holds the most recently created wrapper; it is only read right after it is assigned in
   * initSoundpool.
   */
  private lateinit var eventWrapper: SoundpoolWrapper // 当前使用的声音池包装器
  private val wrappers: MutableMap<String, SoundpoolWrapper> = mutableMapOf() // 所有声音池包装器的映射表（key -> wrapper）
  /**
   * Stays null until Dart starts listening, so wrappers created before then start with no sink.
   */
  private var outerEvents: EventChannel.EventSink? = null // 外部事件回调接口

  // 插件注册方法
  private fun onRegister(context: Context, messenger: BinaryMessenger) {
    // 保存应用上下文
    application = context.applicationContext
    // 初始化方法通道
    MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(this)
    // 初始化事件通道
    EventChannel(messenger, EVENT_CHANNEL_NAME).setStreamHandler(this)
    // 删除已经生成的音频缓存文件
    application.cacheDir?.let { cacheDir ->
      cacheDir.list { _, name ->
        name.matches(Regex("sound(.*)pool"))
      }?.forEach {
        // matches needs the whole name to fit, so "sound42pool" is deleted but "sound42pool.tmp"
        // is not.
        File(cacheDir, it).delete()
      }
    }
  }

  /*
   * 方法处理器
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // 检查是否是初始化方法调用
    if (call.method == "initSoundpool") {
      // 解析参数
      val args = call.arguments as Map<*, *>
      val streamType = args["streamType"] as Int
      val maxStreams = args["maxStreams"] as Int
      val key = args["key"] as String // 获取前端传递的 key
      // For example, streamType 2 maps to STREAM_MUSIC, while 4 maps to -1 and is rejected at the
      // else branch.
      val realType = when (streamType) {
        0 -> AudioManager.STREAM_RING
        1 -> AudioManager.STREAM_ALARM
        2 -> AudioManager.STREAM_MUSIC
        3 -> AudioManager.STREAM_NOTIFICATION
        else -> -1
      }
      // 检查音频流类型是否有效
      if (realType > -1) {
        // The casts above run outside this try, so a wrong argument type is not reported through
        // result.error.
        try {
          // A repeated key reuses the existing wrapper, and the new maxStreams and streamType are
          // ignored.
          if(wrappers.keys.contains(key)){
            println("Kotlin播放器数量111=${wrappers.size}")
            result.success(key)
          }else{
            eventWrapper = SoundpoolWrapper(application, maxStreams, realType) // 创建声音池包装器
            eventWrapper.setEvents(outerEvents) // 设置事件回调
            wrappers[key] = eventWrapper // 将其保存到映射表中
            eventWrapper.setKey(key) // 设置键值
            println("Kotlin播放器数量111=${wrappers.size}")
            result.success(key) // 返回结果
          }
        } catch (e: Throwable) {
          // 如果初始化失败，返回错误
          result.error("创建播放器失败", "创建播放器失败=${e.message}", null)
        }
      } else {
        result.error("创建播放器失败", "创建播放器失败=streamType:$streamType", null)
      }
    }else if(call.method == "dispose") {
      val args = call.arguments as Map<*, *>
      val key = args["key"] as String // 获取前端传递的 key
      // With removeAll true, the key argument is read but not used, and the reply is true even
      // when no wrappers exist.
      val removeAll = args["removeAll"] as Boolean // 获取前端传递的 removeAll
      if(removeAll){
        println("移除所有播放器 ｜ 当前播放器数量=${wrappers.size}")
        if (wrappers.isNotEmpty()) {
          wrappers.values.forEach { it.dispose() } // 遍历映射表中所有 wrapper 并释放资源
          wrappers.clear() // 清空映射表
          result.success(true) // 返回结果
        } else {
          result.success(true) // 返回结果
        }
      }else{
        // 检查当前key是否存在
        if (wrappers.containsKey(key)) {
          println("移除单个播放器成功 ｜ 当前播放器数量=${wrappers.size} ｜ 移除的Key=$key")
          // Dispose runs before removal so the wrapper is still reachable while it frees its
          // resources.
          wrappers[key]?.dispose() // 释放资源
          wrappers.remove(key) // 从映射表中移除
          result.success(true) // 返回结果
        } else {
          println("❌移除单个播放器失败 ｜ 当前播放器数量=${wrappers.size} ｜ 移除的Key=$key")
          // An unknown key answers false here, whereas other methods answer with an error.
          result.success(false) // 返回结果
        }
      }
    }else {
      // 其他方法调用，转发到对应的包装器
      val args = call.arguments as Map<*, *>
      val key = args["key"] as String // 获取前端传递的 key
      // 检查当前key是否存在
      if (wrappers.containsKey(key)) {
        // Refreshing the sink lets a wrapper made before onListen, or after onCancel, use the
        // current sink.
        wrappers[key]?.setEvents(outerEvents) // 设置当前 wrapper 的 events
        wrappers[key]?.onMethodCall(call, result)
      } else {
        println("❌未找到对应的播放器 ｜ 当前播放器数量=${wrappers.size} ｜ 调用的Key=$key ｜ 方法=${call.method}")
        result.error("未找到对应的播放器", call.method, null) // 返回错误
      }
    }
  }

  // 添加插件初始化方法
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    onRegister(binding.applicationContext, binding.binaryMessenger)
  }

  // 添加插件销毁方法
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    wrappers.values.forEach { it.dispose() } // 释放资源
    wrappers.clear() // 清空映射表
  }

  /*
   * 事件通道处理器
   */
  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    // 存储外部事件回调
    outerEvents = events
  }

  /**
   * Wrappers keep the old sink until their next forwarded call replaces it with null.
   */
  override fun onCancel(arguments: Any?) {
    // 移除外部事件回调
    outerEvents = null
  }
}
