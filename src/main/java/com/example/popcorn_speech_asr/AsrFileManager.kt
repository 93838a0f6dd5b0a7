package com.example.popcorn_speech_asr

import android.content.Context
import java.io.File

/**
 * The folders of recordings, logs and synthesised audio, under the app's external files folder.
 */
class AsrFileManager(private val context: Context) {
    enum class DirectoryType(val folder: String) {
        ASR_RECORD("asr_record"),
        ASR_LOG("asr_log"),
        TTS_LOG("tts_log"),
        TTS_AUDIO("tts_audio")
    }

    /**
     * The folder's path, made where it is absent.
     */
    fun getDirectory(type: DirectoryType): String {
        val directory = File(context.getExternalFilesDir(null), type.folder)
        directory.mkdirs()
        return directory.absolutePath
    }
}
