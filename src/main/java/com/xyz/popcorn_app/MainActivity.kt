package com.xyz.popcorn_app

import com.calmedex.www.tkplus.CalmeDexPlugin
import com.example.popcorn_speech_asr.PopcornSpeechAsrPlugin
import com.xyz.plugin.speech_evaluation.SpeechEvaluationPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import pl.quasavan.soundpool.SoundpoolPlugin

/**
 * The app's only screen. It registers the plugins that answer the Dart side; HumeUtil, not
 * HumeGoogleUtil, answers the hume_sdk channel.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(DeviceUtil())
        flutterEngine.plugins.add(HumeUtil())
        flutterEngine.plugins.add(CalmeDexPlugin())
        flutterEngine.plugins.add(PopcornSpeechAsrPlugin())
        flutterEngine.plugins.add(SpeechEvaluationPlugin())
        flutterEngine.plugins.add(SoundpoolPlugin())
    }
}
