/*
 * Robolectric tests that call the device_util method channel the way the Dart side would. Each
 * reply is checked against the emulated Android environment: the screen metrics, the navigation
 * bar height, the bluetooth_name secure setting and the smallest-width pad check. An unanswered
 * method must give notImplemented.
 */
package com.xyz.popcorn_app

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceUtilTest {
    private val channel = "com.ciweiabc.popcorn/device_util"

    @Test
    fun answersTheDeviceSizeNavigationBarAndName() {
        val dart = DartSide()
        val metrics = RuntimeEnvironment.getApplication().resources.displayMetrics
        val size = dart.call(channel, "getDeviceSize").value as Map<*, *>
        assertEquals(metrics.widthPixels, size["width"])
        assertEquals(metrics.heightPixels, size["height"])
        assertEquals(metrics.density, size["density"])
        assertEquals(metrics.densityDpi, size["densityDpi"])
        // Compares the exact key set, so xdpi and ydpi must be present, though their values are
        // not compared, and no further key may be.
        assertEquals(setOf("width", "height", "density", "densityDpi", "xdpi", "ydpi"), size.keys)
        // The expected value is the Float 48f, so an Int or Double reply of the same number would
        // still fail assertEquals.
        assertEquals(48f, dart.call(channel, "getBottomNavigationBarHeight").value)

        // Before the setting is written the reply is null, not an empty string.
        assertNull(dart.call(channel, "getDeviceUserDefinedName").value)
        Settings.Secure.putString(dart.activity.contentResolver, "bluetooth_name", "Pad of A")
        assertEquals("Pad of A", dart.call(channel, "getDeviceUserDefinedName").value)
        assertEquals("notImplemented", dart.call(channel, "getBattery").kind)
    }

    @Test
    fun isPadFollowsTheSmallestWidth() {
        val dart = DartSide()
        assertEquals(false, dart.call(channel, "isPad").value)
        // The leading + adds sw600dp to the current configuration, so the next isPad call sees a
        // smallest width of 600dp; the answer changing shows the handler reads the configuration
        // on each call.
        RuntimeEnvironment.setQualifiers("+sw600dp")
        assertEquals(true, dart.call(channel, "isPad").value)
    }
}
