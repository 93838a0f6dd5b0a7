package com.xyz.popcorn_app

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Collections

/**
 * The Dart side of the app: launches MainActivity as Android does, then calls the plugins' methods,
 * listens to their events and sees what they invoke towards Dart. Each of these is also written to
 * [log] as one line.
 */
class DartSide(private val log: (String) -> Unit = {}) {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private val messenger = activity.flutterEngine.binaryMessenger
    val invokes: MutableList<Invoke> = Collections.synchronizedList(mutableListOf())

    /** One call that a plugin made towards Dart. */
    data class Invoke(val channel: String, val method: String, val arguments: Any?)

    init {
        // The device plays any file that it is given.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        messenger.setDartReceiver { channel, method, arguments ->
            invokes.add(Invoke(channel, method, arguments))
            log("invoke $channel $method: $arguments")
        }
    }

    /** What one method call got back: success, error, notImplemented or exception. */
    inner class Reply(private val name: String) : MethodChannel.Result {
        val replies: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())
        val kind get() = replies.firstOrNull()?.first
        val value get() = replies.firstOrNull()?.second

        override fun success(result: Any?) = add("success", result, "success $result")

        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
            add("error", errorCode, "error $errorCode $errorMessage $errorDetails")

        override fun notImplemented() = add("notImplemented", null, "notImplemented")

        fun add(kind: String, value: Any?, line: String) {
            replies.add(kind to value)
            log(if (kind == "exception") "exception $name: $line" else "reply $name: $line")
        }
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply("$channel $method")
        try {
            messenger.call(channel, method, arguments, reply)
        } catch (e: Exception) {
            reply.add("exception", e, "${e.javaClass.name}: ${e.message}")
        }
        idle()
        return reply
    }

    fun listen(channel: String): MutableList<Any?> {
        val events: MutableList<Any?> = Collections.synchronizedList(mutableListOf())
        messenger.listen(channel, null) { event ->
            events.add(event)
            log("event $channel: $event")
        }
        return events
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper for [ms] milliseconds, or until [done] holds. */
    fun waitFor(ms: Long = 5000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(10)
        }
        idle()
        return done()
    }
}
