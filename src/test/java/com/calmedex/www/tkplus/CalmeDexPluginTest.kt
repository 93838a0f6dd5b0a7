/*
 * Robolectric tests of the room plugin on the "com.velmeren_plus" channel, driven through
 * DartSide. Each join method answers success at once, and the room's outcome reaches Dart later as
 * an invoke. Further tests check that joining still works after the plugin is detached and
 * reattached for a configuration change, how the plugin's room callbacks are renamed and reduced
 * for Dart, and when RoomMediaUtils grants audio and video.
 */
package com.calmedex.www.tkplus

import android.Manifest
import android.content.pm.PackageManager
import com.velmeren.utils.RoomMediaUtils
import com.xyz.popcorn_app.DartSide
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalmeDexPluginTest {
    private val channel = "com.velmeren_plus"

    @Test
    fun joiningANamedRoomSucceedsAndAnUnnamedOneFails() {
        val dart = DartSide()
        // The eight calls alternate a valid and an invalid request: a serial against none, a URL
        // with a serial query against one without, a playback path against an empty one, and a
        // playback serial against none.
        val replies = listOf(
            dart.call(channel, "joinRoomWithParams", mapOf("serial" to "1234", "nickname" to "a")),
            dart.call(channel, "joinRoomWithParams", mapOf<String, Any>()),
            dart.call(channel, "joinRoomWithUrl", "https://room.example/enter?serial=1234"),
            dart.call(channel, "joinRoomWithUrl", "https://room.example/enter"),
            dart.call(channel, "joinRoomWithPlaybackPath", "https://room.example/playback/1234"),
            dart.call(channel, "joinRoomWithPlaybackPath", ""),
            dart.call(channel, "joinRoomWithPlaybackParams", mapOf("serial" to "5678")),
            dart.call(channel, "joinRoomWithPlaybackParams", mapOf<String, Any>())
        )
        // Each call is answered, whatever the room then reports.
        assertEquals(List(8) { listOf("success" to null) }, replies.map { it.replies })
        // A valid join leads to onEntrySuccess with no arguments, and an invalid one to
        // onEntryError with code 4007. Four success-then-error pairs, flattened, give the same
        // alternating order in which the calls were made.
        val error = DartSide.Invoke(channel, "onEntryError", mapOf("code" to 4007, "description" to "no room serial given"))
        val success = DartSide.Invoke(channel, "onEntrySuccess", null)
        assertEquals(
            List(4) { listOf(success, error) }.flatten(),
            dart.invokes
        )
        // leaveRoom is not a method of this channel.
        assertEquals("notImplemented", dart.call(channel, "leaveRoom").kind)
    }

    @Test
    fun joiningWorksAfterAConfigurationChange() {
        val dart = DartSide()
        val plugin = dart.activity.flutterEngine.plugins.get(CalmeDexPlugin::class.java) as CalmeDexPlugin
        // Simulates a rotation: the plugin loses its activity and then gets a new binding built
        // from the same activity.
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(dart.activity))
        assertEquals("success", dart.call(channel, "joinRoomWithUrl", "https://room.example/enter?serial=1").kind)
        // single() also checks that this join caused exactly one invoke.
        assertEquals("onEntrySuccess", dart.invokes.single().method)
    }

    @Test
    fun roomEventsReachDartAsThePluginMapsThem() {
        val dart = DartSide()
        val plugin = dart.activity.flutterEngine.plugins.get(CalmeDexPlugin::class.java) as CalmeDexPlugin
        // The callbacks are called directly, as the room would call them.
        plugin.callBack(3)
        plugin.onKickOut(2, "kicked")
        plugin.onClassBegin()
        plugin.onClassDismiss()
        plugin.onLeftRoomComplete()
        plugin.onRoomDestroy()
        plugin.onCameraDidOpenError()
        plugin.onWarning(1)
        // Seven invokes for eight callbacks: onWarning sends nothing. onKickOut passes only its
        // first argument, onClassBegin and onClassDismiss both become onRoomState with 1 and 0,
        // and onCameraDidOpenError is renamed onOpenCameraError.
        assertEquals(
            listOf("callBack" to 3, "onKickOut" to 2, "onRoomState" to 1, "onRoomState" to 0,
                "onLeaveRoom" to null, "onRoomDestroy" to null, "onOpenCameraError" to null),
            dart.invokes.map { it.method to it.arguments }
        )
    }

    @Test
    fun mediaPermissionsNeedTheGrantAndACamera() {
        val dart = DartSide()
        val app = dart.activity.application
        // A null context is refused for both kinds of media.
        assertFalse(RoomMediaUtils.checkAudioPermission(null))
        assertFalse(RoomMediaUtils.checkVideoPermission(null))
        assertFalse(RoomMediaUtils.checkAudioPermission(app))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(RoomMediaUtils.checkAudioPermission(app))

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With both camera features absent, video is refused even though CAMERA is granted.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, false)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false)
        assertFalse(RoomMediaUtils.checkVideoPermission(app))
        // The back camera feature alone is enough while the front one stays absent.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        assertTrue(RoomMediaUtils.checkVideoPermission(app))
        // With a camera present, taking the grant away refuses video again, so video needs both
        // the grant and a camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        assertFalse(RoomMediaUtils.checkVideoPermission(app))
    }
}
