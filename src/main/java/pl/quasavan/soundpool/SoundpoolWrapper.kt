/*
 * Wraps one Android SoundPool for one Flutter key. Dart sends raw audio bytes, which are written
 * to a cache file and loaded. Later calls address a loaded sound by its soundId and a playing
 * stream by its streamId. Load completion arrives later through the sink given to setEvents and is
 * tagged with the key from setKey, so both should be set before the first load. release unloads
 * the sounds but keeps the pool and its cache files; dispose releases the pool and deletes the
 * files.
 */
package pl.quasavan.soundpool

import android.content.Context
import android.media.SoundPool
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * One SoundPool, answering the calls that SoundpoolPlugin forwards for its key. Loaded sounds are
 * kept in temporary cache files named "sound…pool", which the plugin's start-up clean-up removes.
 */
class SoundpoolWrapper(private val context: Context, maxStreams: Int, streamType: Int) {
  /**
   * maxStreams caps how many streams can sound at once; the last argument is the sample-rate
   * quality, where 0 is the default.
   */
  private val soundPool = SoundPool(maxStreams, streamType, 0)
  private var events: EventChannel.EventSink? = null
  /**
   * Until setKey is called, load events carry an empty key.
   */
  private var key: String = ""
  /**
   * Every id loaded since the last release, so that release can unload each of them.
   */
  private val soundIds = mutableListOf<Int>()
  /**
   * Files stay listed across release and are deleted only by dispose.
   */
  private val files = mutableListOf<File>()

  init {
    // 加载完成后通知 Flutter：key、soundId 和状态（0 为成功）
    soundPool.setOnLoadCompleteListener { _, soundId, status ->
      events?.success(mapOf("key" to key, "soundId" to soundId, "status" to status))
    }
  }

  fun setEvents(events: EventChannel.EventSink?) {
    this.events = events
  }

  fun setKey(key: String) {
    this.key = key
  }

  fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Every method, even pause or stop, needs a map of arguments; any other value throws
    // ClassCastException before the method is matched.
    val args = call.arguments as Map<*, *>
    when (call.method) {
      "load" -> {
        // 音频字节先写入缓存文件，再由声音池加载
        val file = File.createTempFile("sound", "pool", context.cacheDir)
        file.writeBytes(args["rawSound"] as ByteArray)
        files.add(file)
        // The id comes back at once, but the sound can be played only once the load-complete event
        // for this id has arrived.
        val soundId = soundPool.load(file.absolutePath, args["priority"] as Int)
        soundIds.add(soundId)
        result.success(soundId)
      }
      "play" -> {
        val rate = (args["rate"] as Double).toFloat()
        // Both volumes are fixed at full and the stream priority at 0; repeat -1 loops forever and
        // 0 plays once. The reply is the new streamId, which is 0 when play fails.
        result.success(soundPool.play(args["soundId"] as Int, 1f, 1f, 0, args["repeat"] as Int, rate))
      }
      "pause" -> {
        soundPool.pause(args["streamId"] as Int)
        result.success(null)
      }
      "resume" -> {
        soundPool.resume(args["streamId"] as Int)
        result.success(null)
      }
      "stop" -> {
        soundPool.stop(args["streamId"] as Int)
        result.success(null)
      }
      "setVolume" -> {
        val left = (args["volumeLeft"] as Double).toFloat()
        val right = (args["volumeRight"] as Double).toFloat()
        soundPool.setVolume(args["streamId"] as Int, left, right)
        result.success(null)
      }
      "setRate" -> {
        soundPool.setRate(args["streamId"] as Int, (args["rate"] as Double).toFloat())
        result.success(null)
      }
      "release" -> {
        // 卸载已加载的声音，声音池本身保留
        soundIds.forEach { soundPool.unload(it) }
        // Cleared so that a second release does not unload the same ids again.
        soundIds.clear()
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  fun dispose() {
    // Releasing the pool stops every stream and frees all sounds; the wrapper's pool cannot be
    // used after this.
    soundPool.release()
    files.forEach { it.delete() }
    files.clear()
  }
}
