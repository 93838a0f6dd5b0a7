/*
 * Launches the app through DartSide and checks that each plugin answers on its channel: five
 * channels reply notImplemented to an unknown method.
 */
package com.xyz.popcorn_app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun theStartRegistersEveryPluginOnItsChannel() {
        val dart = DartSide()
        // The app's Application class is MainApplication.
        assertTrue(dart.activity.application is MainApplication)
        for (channel in listOf(
            "com.ciweiabc.popcorn/device_util", "com.ciweiabc.popcorn/hume_sdk", "com.velmeren_plus",
            "popcorn_speech_asr", "speech_evaluation"
        )) {
            // The channel name is the failure message.
            assertEquals(channel, "notImplemented", dart.call(channel, "unknownMethod").kind)
        }
        // The sound pool plugin forwards unknown methods to the pool of their key.
        assertEquals("error", dart.call("pl.quasavan/soundpool", "unknownMethod", mapOf("key" to "a")).kind)
    }
}
