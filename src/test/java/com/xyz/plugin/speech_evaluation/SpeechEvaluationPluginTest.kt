/*
 * Robolectric tests of the speech evaluation plugin on "speech_evaluation". Replies are Booleans,
 * score JSON strings or, for a missing file, a message. Events on "speech_evaluation/event" carry
 * recordStatus and realTimeBack, while loudness goes to Dart as a vadStatus invoke. The tests
 * cover init checks, live recording with partial and final scores, cancel, scoring an existing
 * file, how coreType follows mode, pro and engine, and that a final score answers its call once.
 */
package com.xyz.plugin.speech_evaluation

import android.Manifest
import com.example.popcorn_speech_asr.SpeechAsr
import com.xyz.popcorn_app.DartSide
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SpeechEvaluationPluginTest {
    private val channel = "speech_evaluation"
    private lateinit var dart: DartSide
    private lateinit var events: MutableList<Any?>

    @Before
    fun launch() {
        dart = DartSide()
        // Listening starts before any call, so events[0] is the first event that a test causes.
        events = dart.listen("speech_evaluation/event")
    }

    /**
     * engineType may be null, to check the default engine.
     */
    private fun init(engineType: Int?) =
        dart.call(channel, "initSpeechEvaluation", mapOf("appKey" to "k", "appSecret" to "s", "userId" to "u", "engineType" to engineType))

    private fun answered(reply: DartSide.Reply): Any? {
        // Stop and file evaluation answer later, so this runs the main looper for up to 5 seconds
        // until any reply has arrived.
        assertTrue(dart.waitFor { reply.kind != null })
        return reply.value
    }

    /** One second of silence at 16 kHz, mono, as a WAV file. */
    private fun wavFile(): File {
        val file = File(dart.activity.filesDir, "second.wav")
        // 32000 bytes at 16000 Hz, mono, 16 bits, is exactly one second, which is why the file
        // scores a duration of 1.0.
        SpeechAsr(dart.activity).saveAudioDataAsWav(ByteArray(32000), 16000, 1, 16, file.path)
        return file
    }

    private fun evaluateFile(arguments: Map<String, Any?>) =
        answered(dart.call(channel, "startFileEvaluation", arguments + ("audioPath" to wavFile().path)))

    @Test
    fun initNeedsAKeyAndSecret() {
        // An empty appKey is refused with false.
        val empty = dart.call(channel, "initSpeechEvaluation", mapOf("appKey" to "", "appSecret" to "s", "engineType" to 2))
        assertEquals(false, answered(empty))
        assertEquals(true, answered(init(2)))
    }

    @Test
    fun recordingReportsItsStatusLoudnessAndScores() {
        init(2)
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Before any recording the config is an empty map.
        assertEquals(emptyMap<String, Any>(), dart.call(channel, "getLastRecordConfig").value)
        // Sentence mode with pro set chooses sent.eval.pro.
        val start = mapOf("mode" to "sentence", "text" to "how are you", "pro" to true)
        assertEquals(true, dart.call(channel, "startSpeechEvaluation", start).value)
        assertTrue(dart.waitFor { events.any { (it as Map<*, *>).containsKey("realTimeBack") } })
        // The first event reports that recording began, and the second is a partial score.
        assertEquals(mapOf("recordStatus" to true), events[0])
        // Loudness comes as an invoke with exactly the keys vad_status and sound_intensity.
        val vad = dart.invokes.first { it.method == "vadStatus" }.arguments as Map<*, *>
        assertEquals(setOf("vad_status", "sound_intensity"), vad.keys)
        val partial = JSONObject((events[1] as Map<*, *>)["realTimeBack"] as String)
        assertEquals("sent.eval.pro", partial.getString("coreType"))

        // Stop answers with the final score, marked by eof 1.
        val score = JSONObject(answered(dart.call(channel, "stopSpeechEvaluation")) as String)
        assertEquals(1, score.getInt("eof"))
        assertEquals("sent.eval.pro", score.getJSONObject("result").getString("coreType"))
        assertEquals("how are you", score.getJSONObject("result").getString("refText"))
        // A partial score arrived before stop, so at least half a second was recorded.
        assertTrue(score.getJSONObject("result").getDouble("duration") >= 0.5)
        assertEquals(mapOf("recordStatus" to false), events.last())

        val path = dart.call(channel, "getLastRecordPath").value as String
        // The length is 44 header bytes plus 32000 bytes per second of duration, within 1 byte;
        // for example, 0.75 s gives 24044.
        assertEquals(44 + 32000 * score.getJSONObject("result").getDouble("duration"), File(path).length().toDouble(), 1.0)
        assertEquals(mapOf("channel" to 1, "sampleRate" to 16000), dart.call(channel, "getLastRecordConfig").value)
        assertEquals(true, dart.call(channel, "playback").value)
        assertEquals(true, dart.call(channel, "stopPlay").value)
    }

    @Test
    fun cancelStopsTheRecording() {
        init(2)
        // Unlike the recording test, no permission is granted here.
        dart.call(channel, "startSpeechEvaluation", mapOf("mode" to "word", "text" to "apple"))
        dart.waitFor(250)
        assertEquals(true, dart.call(channel, "cancelSpeechEvaluation").value)
        assertTrue(dart.waitFor { events.contains(mapOf("recordStatus" to false)) })
        // Once cancelled, no more vadStatus invokes come, so the count stays the same over the
        // next 300 ms.
        val vadCount = dart.invokes.size
        dart.waitFor(300)
        assertEquals(vadCount, dart.invokes.size)
    }

    @Test
    fun fileEvaluationScoresAnExistingFile() {
        init(2)
        val score = JSONObject(evaluateFile(mapOf("mode" to "word", "text" to "apple")) as String)
        assertEquals(1, score.getInt("eof"))
        assertEquals("word.eval", score.getJSONObject("result").getString("coreType"))
        assertEquals(1.0, score.getJSONObject("result").getDouble("duration"), 0.0)
        // File evaluation makes the evaluated file the last record path.
        assertEquals(wavFile().path, dart.call(channel, "getLastRecordPath").value)

        val missing = dart.call(channel, "startFileEvaluation", mapOf("mode" to "word", "audioPath" to "/no/such.wav"))
        // A missing file is answered with a message, not with false.
        assertEquals("audio file not found: /no/such.wav", answered(missing))
    }

    @Test
    fun evaluationTypeFollowsModeProAndEngine() {
        fun coreType(mode: String?, pro: Boolean?) =
            JSONObject(evaluateFile(mapOf("mode" to mode, "pro" to pro)) as String).getJSONObject("result").getString("coreType")
        init(2)
        assertEquals("word.eval.pro", coreType("word", true))
        assertEquals("sent.eval.pro", coreType("sentence", true))
        assertEquals("sent.eval", coreType("sentence", false))
        // Paragraph mode stays para.eval even with pro set.
        assertEquals("para.eval", coreType("paragraph", true))
        // A null mode scores as word.
        assertEquals("word.eval", coreType(null, true))
        init(null)
        // A null engineType behaves like 2, while engine 1 drops .pro.
        assertEquals("sent.eval.pro", coreType("sentence", true))
        init(1)
        assertEquals("word.eval", coreType("word", true))
    }

    @Test
    fun theFinalScoreAnswersOnceAndPartialsGoToRealTime() {
        init(2)
        dart.call(channel, "startSpeechEvaluation", mapOf("mode" to "sentence", "text" to "hi"))
        // At least recordStatus and one partial score.
        assertTrue(dart.waitFor { events.size >= 2 })
        val stop = dart.call(channel, "stopSpeechEvaluation")
        answered(stop)
        // Partial scores reached the event stream with their result alone.
        assertEquals("sent.eval", JSONObject((events[1] as Map<*, *>)["realTimeBack"] as String).getString("coreType"))
        // A second session is started and cancelled, so that the test can see whether the first
        // stop is answered again.
        dart.call(channel, "startSpeechEvaluation", mapOf("mode" to "sentence", "text" to "hi"))
        dart.waitFor(200)
        dart.call(channel, "cancelSpeechEvaluation")
        // One recordStatus false comes for each session.
        assertTrue(dart.waitFor { events.count { it == mapOf("recordStatus" to false) } == 2 })
        dart.waitFor(100)
        // The first stop got exactly one reply despite the second session.
        assertEquals(1, stop.replies.size)
    }
}
