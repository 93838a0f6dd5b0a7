/*
 * Robolectric tests of the speech plugin on "popcorn_speech_asr". Replies are maps of result,
 * error and ret, and recognition and synthesis events arrive on "popcorn_speech_asr_data". The
 * tests cover recording into a WAV file in the format given at init, synthesis and playback of
 * each sentence, giving up audio focus, refusing arguments that are not a map, how text is split
 * into sentences, and the WAV header layout.
 */
package com.example.popcorn_speech_asr

import com.xyz.popcorn_app.DartSide
import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class PopcornSpeechAsrPluginTest {
    private val channel = "popcorn_speech_asr"

    /**
     * A successful reply has an empty error; ret is null for calls that carry no engine code and 0
     * for the start and synthesis calls.
     */
    private fun ok(ret: Int? = null) = mapOf("result" to true, "error" to "", "ret" to ret)

    /**
     * Code 9999 marks a start before init, and ASR start and TTS synthesis refuse with the same
     * reply.
     */
    private fun notInitialised() = mapOf("result" to false, "error" to "启动前引擎前，引擎未初始化", "ret" to 9999)

    @Test
    fun prepareEnvironmentSucceeds() {
        assertEquals(ok(), DartSide().call(channel, "prepareEnvironment", mapOf<String, Any>()).value)
    }

    @Test
    fun asrRecordsAWavFileWithTheFormatGivenAtInit() {
        val dart = DartSide()
        assertEquals(notInitialised(), dart.call(channel, "startEngine", mapOf<String, Any>()).value)
        // saveRecord true makes the stop reply carry filePath, and sampleRate and channel reappear
        // in the WAV header.
        val init = mapOf("appId" to "a", "token" to "t", "sampleRate" to 8000, "channel" to 2, "saveRecord" to true)
        assertEquals(ok(), dart.call(channel, "initAsrEngine", init).value)
        val events = dart.listen("popcorn_speech_asr_data")
        assertEquals(ok(0), dart.call(channel, "startEngine", mapOf<String, Any>()).value)
        assertTrue(dart.waitFor { events.isNotEmpty() })
        // The stop method of this channel is named stopEngineResult.
        val stopped = dart.call(channel, "stopEngineResult").value as Map<*, *>
        assertEquals(true, stopped["result"])
        val file = File(stopped["filePath"] as String)
        // Recordings go to the asr_record folder under the external files folder.
        assertEquals(File(dart.activity.getExternalFilesDir(null), "asr_record"), file.parentFile)
        val wav = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // WAV offsets: 22 holds the channel count, 24 the sample rate, and 40 the size of the PCM
        // data.
        assertEquals(2, wav.getShort(22).toInt())
        assertEquals(8000, wav.getInt(24))
        // Whole chunks of 100 ms at 8000 Hz, two channels of 16 bits.
        assertTrue(wav.getInt(40) > 0 && wav.getInt(40) % 3200 == 0)
        // The header is 44 bytes, so the data size is the file length less 44.
        assertEquals(file.length() - 44, wav.getInt(40).toLong())
        // A partial result after the first second, then the final one for the whole recording.
        val results = events.map { (it as Map<*, *>)["recordResult"] as Map<*, *> }
        assertEquals(listOf(false, true), results.map { it["isFinal"] })
        // Duration is in milliseconds: 8000 Hz × 2 channels × 2 bytes gives 32000 bytes per
        // second, so bytes / 32 = ms; for example, 9600 bytes give 300.
        assertEquals("{\"text\":\"\",\"duration\":${wav.getInt(40) / 32}}", results.last()["result"])
        assertEquals(ok(), dart.call(channel, "destroyEngine").value)
    }

    @Test
    fun ttsSynthesisesEachSentenceAndPlaysIt() {
        val dart = DartSide()
        // The punctuation string is a set of characters to split at, so this text gives the two
        // sentences 你好 and 再见, without their marks.
        val tts = mapOf("text" to "你好。再见！", "punctuation" to "。！")
        assertEquals(notInitialised(), dart.call(channel, "synthesisTtsEngine", tts).value)
        assertEquals(ok(), dart.call(channel, "initTtsEngine", mapOf("appId" to "a", "token" to "t")).value)
        // startTtsEngine also takes the text and answers with ret 0.
        assertEquals(ok(0), dart.call(channel, "startTtsEngine", tts).value)
        val events = dart.listen("popcorn_speech_asr_data")
        assertEquals(ok(0), dart.call(channel, "synthesisTtsEngine", tts).value)
        // currentIndex counts from 0, so this is the second of two sentences, and a ttsProgress of
        // 1.0 means it has been played to its end.
        val playedSecond = mapOf("currentIndex" to 1, "count" to 2, "currentText" to "再见", "ttsProgress" to 1.0)
        assertTrue(dart.waitFor { events.contains(mapOf("ttsPlayProgress" to playedSecond)) })
        // Synthesis progress comes once per sentence, in order, and without a ttsProgress key.
        assertEquals(
            listOf(mapOf("currentIndex" to 0, "count" to 2, "currentText" to "你好"),
                mapOf("currentIndex" to 1, "count" to 2, "currentText" to "再见")),
            events.mapNotNull { (it as Map<*, *>)["ttsSynthesisProgress"] }
        )
        assertEquals(ok(), dart.call(channel, "pauseTtsEngine").value)
        assertEquals(ok(), dart.call(channel, "resumeTtsEngine").value)
        assertEquals(ok(), dart.call(channel, "stopTtsEngine").value)
        assertEquals(ok(), dart.call(channel, "destroyTtsEngine").value)
    }

    @Test
    fun ttsGivesUpAudioFocusWhenDestroyedOrWhenTheActivityEnds() {
        // The two ways of ending are checked in turn, each with a fresh app: calling
        // destroyTtsEngine, and destroying the activity through its controller.
        for (end in listOf<(DartSide) -> Unit>({ it.call(channel, "destroyTtsEngine") }, { it.controller.destroy() })) {
            val dart = DartSide()
            dart.call(channel, "initTtsEngine", mapOf<String, Any>())
            dart.call(channel, "startTtsEngine", mapOf("text" to "一", "punctuation" to "。"))
            val audio = shadowOf(dart.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            // Focus was requested when the engine started, and giving it up must use that same
            // listener.
            val focus = audio.lastAudioFocusRequest.listener
            end(dart)
            assertSame(focus, audio.lastAbandonedAudioFocusListener)
        }
    }

    @Test
    fun argumentsThatAreNoMapAreRefused() {
        // A plain string in place of a map.
        val reply = DartSide().call(channel, "initAsrEngine", "appId=a")
        // This refusal carries no ret key at all.
        assertEquals(mapOf("result" to false, "error" to "参数类型错误"), reply.value)
    }

    @Test
    fun sentencesSplitAtEachPunctuationAndAppend() {
        val dart = DartSide()
        dart.call(channel, "initTtsEngine", mapOf<String, Any>())
        // The engine is started once so that the later calls are accepted.
        dart.call(channel, "startTtsEngine", mapOf("text" to "开始", "punctuation" to "。"))
        // Marks are characters to split at, not a pattern.
        assertEquals(ok(0), dart.call(channel, "startTtsEngine", mapOf("text" to "一?二", "punctuation" to "?")).value)
        val events = dart.listen("popcorn_speech_asr_data")
        // Returns the first event after the call, which is the synthesis progress of sentence 0.
        fun synthesise(arguments: Map<String, Any>): Any? {
            val first = events.size
            dart.call(channel, "synthesisTtsEngine", arguments)
            // Waits a fixed 200 ms rather than for a condition.
            dart.waitFor(200)
            return (events[first] as Map<*, *>)["ttsSynthesisProgress"]
        }
        // Split at 。 and ！, the text gives " 一", "二", "……" and "三 "; the test expects three
        // sentences, so the spaces are trimmed and the ellipsis is not counted.
        assertEquals(
            mapOf("currentIndex" to 0, "count" to 3, "currentText" to "一"),
            synthesise(mapOf("text" to " 一。二！……！三 ", "punctuation" to "。！"))
        )
        // Appending keeps the sentences so far; the pieces of punctuation only are dropped.
        assertEquals(5, (synthesise(mapOf("text" to "四.?.五", "punctuation" to ".?", "append" to true)) as Map<*, *>)["count"])
        // Without append the list is replaced, so the count falls back to 1.
        assertEquals(
            mapOf("currentIndex" to 0, "count" to 1, "currentText" to "六"),
            synthesise(mapOf("text" to "六", "punctuation" to "。"))
        )
    }

    @Test
    fun wavHeaderDescribesThePcmData() {
        val dart = DartSide()
        val file = File(dart.activity.cacheDir, "header.wav")
        // Arguments are the PCM bytes, sample rate, channels, bits per sample and path; ten bytes
        // of data keep the sizes small.
        assertTrue(SpeechAsr(dart.activity).saveAudioDataAsWav(ByteArray(10), 22050, 2, 16, file.path))
        val wav = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte header plus 10 bytes of data gives 54.
        assertEquals(54, file.length())
        assertEquals("RIFF", String(file.readBytes(), 0, 4))
        // The RIFF size counts everything after its first 8 bytes: 54 − 8 = 46.
        assertEquals(46, wav.getInt(4))
        assertEquals("WAVEfmt ", String(file.readBytes(), 8, 8))
        // The fmt chunk is 16 bytes long, and format 1 is plain PCM.
        assertEquals(16, wav.getInt(16))
        assertEquals(1, wav.getShort(20).toInt())
        assertEquals(2, wav.getShort(22).toInt())
        assertEquals(22050, wav.getInt(24))
        // Byte rate = 22050 × 2 channels × 16 / 8 = 88200.
        assertEquals(22050 * 4, wav.getInt(28))
        // Block align = 2 channels × 16 / 8 = 4 bytes per frame.
        assertEquals(4, wav.getShort(32).toInt())
        assertEquals(16, wav.getShort(34).toInt())
        assertEquals("data", String(file.readBytes(), 36, 4))
        assertEquals(10, wav.getInt(40))
    }
}
