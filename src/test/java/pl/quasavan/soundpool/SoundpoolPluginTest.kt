/*
 * Robolectric tests for the soundpool channel, with DeviceSoundPool registered as a shadow.
 * initSoundpool makes one pool per key. load writes the raw bytes to a file in the cache
 * directory, sends a status event on the event channel and replies with a sound id. play replies
 * with a stream id that pause, resume, stop, setVolume and setRate then take. dispose and release
 * free pools, and disposing with removeAll also deletes the cached files.
 */
package pl.quasavan.soundpool

import com.xyz.popcorn_app.DartSide
import com.xyz.popcorn_app.DeviceSoundPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceSoundPool::class])
class SoundpoolPluginTest {
    private val channel = "pl.quasavan/soundpool"

    /**
     * streamType defaults to 2; one test passes 9 to make pool creation fail.
     */
    private fun DartSide.initPool(key: String, streamType: Int = 2) =
        call(channel, "initSoundpool", mapOf("streamType" to streamType, "maxStreams" to 4, "key" to key))

    /**
     * Cache files whose names match sound…pool count as loaded sounds. The !! throws if the cache
     * directory cannot be listed.
     */
    private fun DartSide.cachedSounds() = activity.cacheDir.list()!!.filter { it.matches(Regex("sound(.*)pool")) }

    @Test
    fun initMakesOnePoolAKey() {
        val dart = DartSide()
        assertEquals("a", dart.initPool("a").value)
        // Initialising the same key again replies with the key and keeps one pool. The first
        // dispose then gives true and the second false.
        assertEquals("a", dart.initPool("a").value)
        // A failed creation gives exactly one reply, an error with the message shown, and no
        // success.
        assertEquals(listOf("error" to "创建播放器失败"), dart.initPool("b", streamType = 9).replies)
        assertEquals(true, dart.call(channel, "dispose", mapOf("key" to "a", "removeAll" to false)).value)
        assertEquals(false, dart.call(channel, "dispose", mapOf("key" to "a", "removeAll" to false)).value)
    }

    @Test
    fun aLoadedSoundPlaysAndItsStreamIsControlled() {
        val dart = DartSide()
        val events = dart.listen("pl.quasavan/soundpool/event")
        dart.initPool("a")
        val bytes = byteArrayOf(82, 73, 70, 70, 0, 0, 0, 0)
        val soundId = dart.call(channel, "load", mapOf("key" to "a", "rawSound" to bytes, "priority" to 1)).value as Int
        // Exactly one event: status 0, the pool's key and the same sound id that load replied
        // with.
        assertEquals(listOf(mapOf("key" to "a", "soundId" to soundId, "status" to 0)), events)
        // The single cache file holds exactly the bytes that were sent.
        assertEquals(bytes.toList(), dart.activity.cacheDir.resolve(dart.cachedSounds().single()).readBytes().toList())
        val play = dart.call(channel, "play", mapOf("key" to "a", "soundId" to soundId, "repeat" to 0, "rate" to 1.0))
        val streamId = play.value as Int
        assertTrue(streamId > 0)
        for ((method, arguments) in listOf(
            "pause" to mapOf(), "resume" to mapOf(), "stop" to mapOf(),
            "setVolume" to mapOf("volumeLeft" to 0.5, "volumeRight" to 1.0), "setRate" to mapOf("rate" to 1.5)
        )) {
            val reply = dart.call(channel, method, arguments + mapOf("key" to "a", "streamId" to streamId))
            // Each stream call gives one success reply with no value. The method name is the
            // assertion message, so a failure names the call.
            assertEquals(method, listOf("success" to null), reply.replies)
        }
        assertEquals(listOf("success" to null), dart.call(channel, "release", mapOf("key" to "a")).replies)
        // seek is not answered on this channel, so the reply kind is notImplemented.
        assertEquals("notImplemented", dart.call(channel, "seek", mapOf("key" to "a")).kind)
    }

    @Test
    fun aCallForAnUnknownKeyIsAnError() {
        val dart = DartSide()
        val reply = dart.call(channel, "play", mapOf("key" to "x", "soundId" to 1, "repeat" to 0, "rate" to 1.0))
        // An unknown key gives an error reply with the message shown, not notImplemented.
        assertEquals(listOf("error" to "未找到对应的播放器"), reply.replies)
    }

    @Test
    fun disposingAllReleasesEveryPoolAndItsFiles() {
        val dart = DartSide()
        dart.initPool("a")
        dart.initPool("b")
        dart.call(channel, "load", mapOf("key" to "a", "rawSound" to ByteArray(4), "priority" to 1))
        dart.call(channel, "load", mapOf("key" to "b", "rawSound" to ByteArray(4), "priority" to 1))
        assertEquals(2, dart.cachedSounds().size)
        // With removeAll true the empty key is not used and every pool is freed. Both cache files
        // are deleted, and a later release of b fails with an error.
        assertEquals(true, dart.call(channel, "dispose", mapOf("key" to "", "removeAll" to true)).value)
        assertEquals(emptyList<String>(), dart.cachedSounds())
        assertEquals("error", dart.call(channel, "release", mapOf("key" to "b")).kind)
    }
}
