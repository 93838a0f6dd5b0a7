/*
 * Robolectric tests for the hume_sdk channel. The channel answers the attribution channel and SDK
 * version, starts AppLog analytics, forwards register, purchase and custom events, and reads the
 * IMEI, OAID and MAC address. Analytics calls are verified through the android.util.Log lines
 * under the AppLog and GameReportHelper tags, collected per tag by ShadowLog, so the assertions
 * depend on those exact message formats. The last test adds HumeGoogleUtil to the engine's plugins
 * and checks the fixed answers the same channel then gives.
 */
package com.xyz.popcorn_app

import android.Manifest
import android.content.Context
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HumeUtilTest {
    private val channel = "com.ciweiabc.popcorn/hume_sdk"

    /**
     * Joins the messages logged under the tag, in order, with newlines. An empty result means
     * nothing was logged, which is how the tests show a call never reached the analytics.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).joinToString("\n") { it.msg }

    @Test
    fun channelAndVersionComeFromHumeSdk() {
        val dart = DartSide()
        // No channel is packed into this build, so the default answers.
        assertEquals("ciweiabc", dart.call(channel, "getChannel").value)
        assertEquals("stand-in 1.0", dart.call(channel, "getSDKVersion").value)
    }

    @Test
    fun initAppLogNeedsAnAppId() {
        val dart = DartSide()
        // An empty appId gives false and, as the next check shows, logs nothing, so the appId is
        // checked before any AppLog call.
        assertEquals(false, dart.call(channel, "initAppLog", mapOf("appId" to "")).value)
        assertEquals("", logged("AppLog"))
        assertEquals(true, dart.call(channel, "initAppLog", mapOf("appId" to "1", "debug" to true)).value)
        // With debug true the logged channel is ciweiabcdebug, the default channel with debug
        // appended, and an activity is passed to init.
        assertTrue(logged("AppLog").contains("init appId=1 channel=ciweiabcdebug log=true activity=true"))
        // Encryption and compression are switched off as part of the same init call.
        assertTrue(logged("AppLog").contains("setEncryptAndCompress false"))
    }

    @Test
    fun eventsReachAppLog() {
        val dart = DartSide()
        assertEquals(true, dart.call(channel, "registerEvent", mapOf("registerChannel" to "wechat")).value)
        assertEquals(true, dart.call(channel, "purchaseEvent", mapOf("skuName" to "month", "amount" to 30)).value)
        assertEquals(true, dart.call(channel, "trackEvent", mapOf("eventName" to "open", "properties" to mapOf("page" to "home"))).value)
        assertEquals(true, dart.call(channel, "trackEvent", mapOf("eventName" to "close")).value)
        // A trackEvent with no eventName still replies true, but the AppLog assertion below shows
        // it logs no event.
        assertEquals(true, dart.call(channel, "trackEvent", mapOf("properties" to mapOf("page" to "home"))).value)
        assertEquals(true, dart.call(channel, "setUserUniqueID", mapOf("userId" to "u1")).value)
        // The purchase passes only skuName and amount, so this expected line fixes what the other
        // arguments become: null strings, num 0 and success false.
        assertEquals(
            "register method=wechat success=true\n" +
                "purchase type=null name=month id=null num=0 channel=null currency=null success=false amount=30",
            logged("GameReportHelper")
        )
        // An event with properties logs them as a JSON object. The close event has no properties
        // and logs no trailing text.
        assertEquals("onEventV3 open {\"page\":\"home\"}\nonEventV3 close\nsetUserUniqueID u1", logged("AppLog"))
    }

    @Test
    fun imeiNeedsReadPhoneState() {
        val dart = DartSide()
        val telephony = shadowOf(dart.activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setImei("359881030314356")
        // Without READ_PHONE_STATE the reply is an empty string rather than an error, even though
        // an IMEI is set.
        assertEquals("", dart.call(channel, "getIMEI").value)
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals("359881030314356", dart.call(channel, "getIMEI").value)
        // Android 10 and later refuse the IMEI to ordinary apps even with the grant.
        telephony.setReadPhoneStatePermission(false)
        assertEquals("", dart.call(channel, "getIMEI").value)
    }

    @Test
    fun oaidIsRepliedLaterAndStaysTheSame() {
        val dart = DartSide()
        val first = dart.call(channel, "getOAID")
        // getOAID replies later, from another thread, so the test waits until the reply has a kind
        // before reading its value.
        assertTrue(dart.waitFor { first.kind != null })
        val oaid = first.value as String
        assertTrue(oaid.isNotEmpty())
        val second = dart.call(channel, "getOAID")
        assertTrue(dart.waitFor { second.kind != null })
        // The second call gives the same id, so the OAID is kept between calls rather than made
        // anew.
        assertEquals(oaid, second.value)
        // Exactly one reply reached the first call; a second reply to the same result would show
        // here.
        assertEquals(1, first.replies.size)
    }

    @Test
    fun macAddressIsTheWifiOne() {
        val dart = DartSide()
        val wifi = dart.activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Compared with whatever WifiManager reports in the same environment, not with a fixed
        // address.
        assertEquals(wifi.connectionInfo.macAddress, dart.call(channel, "getMacAddress").value)
    }

    @Test
    fun humeGoogleUtilAnswersFixedValues() {
        val dart = DartSide()
        // HumeGoogleUtil registers on the same hume_sdk channel and takes it over, so the calls
        // below reach it instead of the handler used in the other tests.
        dart.activity.flutterEngine.plugins.add(HumeGoogleUtil())
        assertEquals("", dart.call(channel, "getChannel").value)
        assertEquals("-1", dart.call(channel, "getOAID").value)
        assertEquals("-1", dart.call(channel, "getMacAddress").value)
        // With HumeGoogleUtil an empty appId still gives true, and the empty AppLog log checked
        // below shows nothing was started.
        assertEquals(true, dart.call(channel, "initAppLog", mapOf("appId" to "")).value)
        assertEquals("notImplemented", dart.call(channel, "unknownMethod").kind)
        assertEquals("", logged("AppLog"))
    }
}
