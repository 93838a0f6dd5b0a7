/*
 * Runs the app from a command file: the file named by the calls system property is read, blank
 * lines and lines starting with # are skipped, and each remaining line is run against one DartSide
 * that prints every call, reply, event and invoke. An exception in one line is printed and the
 * next line still runs. DeviceSoundPool stands in for SoundPool, so sound loads report completion.
 */
package com.xyz.popcorn_app

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The program's start: launches the app and runs the commands of the file named by -Dcalls, one a
 * line, as the Dart side would (README).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceSoundPool::class])
class AppConsole {
    @Test
    fun run() {
        val dart = DartSide(::println)
        // Without -Dcalls, only "done" is printed.
        System.getProperty("calls")?.let { calls ->
            File(calls).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach {
                try {
                    command(dart, it)
                } catch (e: Exception) {
                    println("exception: $e")
                }
            }
        }
        println("done")
    }

    private fun command(dart: DartSide, line: String) {
        // The limit of 4 keeps a JSON argument with spaces whole: "call speech_evaluation
        // startSpeechEvaluation {"mode": "word"}" gives words[3] = {"mode": "word"}.
        val words = line.split(Regex("\\s+"), 4)
        // A command that is missing a word throws IndexOutOfBoundsException, which run prints.
        when (words[0]) {
            "call" -> dart.call(words[1], words[2], words.getOrNull(3)?.let { fromJson(JSONTokener(it).nextValue()) })
            "listen" -> dart.listen(words[1])
            "wait" -> dart.waitFor(words[1].toLong())
            "grant" -> shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(words[1])
            "qualifiers" -> RuntimeEnvironment.setQualifiers(words[1])
            else -> println("unknown command: $line")
        }
        // Idling after every command lets posted work finish before the next line.
        dart.idle()
    }

    /** Objects become maps, arrays lists, and {"$bytes": FILE} that file's bytes. */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject ->
            if (value.length() == 1 && value.has("\$bytes")) File(value.getString("\$bytes")).readBytes()
            else value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        // JSON null becomes Kotlin null.
        JSONObject.NULL -> null
        else -> value
    }
}
