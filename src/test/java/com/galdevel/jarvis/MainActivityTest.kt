/*
 * Tests MainActivity's channels jarvis/alarma, jarvis/apps and jarvis/wake from the Dart side,
 * each test building its own Dart, which launches the activity, sends calls and runs the services
 * they start. Answers are codec envelopes: a plain value arrives as a one-element list, and an
 * unknown method answers null. Intents the activity starts are pulled from Robolectric's queue to
 * check their action, data and extras.
 */
package com.galdevel.jarvis

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.PowerManager
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var dart: Dart

    @After fun stop() = dart.stop()

    /**
     * Takes the next intent from the application's started-activity queue; each call consumes one,
     * so calls must follow the order in which the activity started them.
     */
    private fun started(): Intent = shadowOf(dart.app as android.app.Application).nextStartedActivity

    @Test fun appStartsAndChannelsAnswer() {
        dart = Dart()
        assertEquals(listOf(true), dart.call("jarvis/alarma", "cancelar"))
        assertEquals(listOf(false), dart.call("jarvis/apps", "instalada", mapOf("pkg" to "no.such")))
        assertEquals(listOf(false), dart.call("jarvis/wake", "isRunning"))
        for (ch in listOf("jarvis/alarma", "jarvis/apps", "jarvis/wake"))
            assertEquals(null, dart.call(ch, "desconocido"))
        val events = mutableListOf<Any?>()
        dart.listen { events.add(it) }
        // The event reaches the listener only after the main looper runs, hence the idle.
        WakeBridge.emit("wake"); dart.idle()
        assertEquals(listOf(mapOf("event" to "wake")), events)
    }

    @Test fun wakeOverLockScreen() {
        // Clears any listener left on WakeBridge by an earlier test, so the launch wake finds
        // nobody listening and stays pending.
        WakeBridge.attach(null)
        // Cold start: Dart isn't listening yet, so the wake is kept for consumePendingWake.
        dart = Dart(Intent(Intent.ACTION_MAIN).putExtra("jarvis_wake", true))
        val act = dart.activity.get()
        assertTrue(shadowOf(act).showWhenLocked && shadowOf(act).turnScreenOn)
        // The wake extra is removed from the launch intent once it has been handled.
        assertFalse(act.intent.hasExtra("jarvis_wake"))
        // The pending wake is handed out once; the second call finds it already consumed.
        assertEquals(listOf(true), dart.call("jarvis/wake", "consumePendingWake"))
        assertEquals(listOf(false), dart.call("jarvis/wake", "consumePendingWake"))

        dart.activity.pause().stop()
        // Stopping the activity clears both lock-screen flags.
        assertFalse(shadowOf(act).showWhenLocked || shadowOf(act).turnScreenOn)
        val events = mutableListOf<Any?>()
        dart.listen { events.add(it) }
        // With a listener now attached, the new wake intent becomes an event straight away, and
        // nothing is left pending.
        dart.activity.newIntent(Intent().putExtra("jarvis_wake", true)).restart().resume()
        dart.idle()
        assertEquals(listOf(mapOf("event" to "wake")), events)
        assertTrue(shadowOf(act).showWhenLocked && shadowOf(act).turnScreenOn)
        assertEquals(listOf(false), dart.call("jarvis/wake", "consumePendingWake"))
    }

    @Test fun launchIntent() {
        dart = Dart()
        // Makes startActivity fail when no installed activity resolves the intent, which lanzar
        // reports as no_app.
        shadowOf(dart.app as android.app.Application).checkActivities(true)
        val ver = mapOf("action" to Intent.ACTION_VIEW, "data" to "https://ejemplo.pe", "type" to "text/html",
            "pkg" to "com.android.chrome", "extras" to mapOf("n" to 3, "b" to true))
        assertEquals(listOf("no_app"), dart.call("jarvis/apps", "lanzar", ver))

        val c = ComponentName("com.android.chrome", "com.android.chrome.Main")
        shadowOf(dart.app.packageManager).addActivityIfNotPresent(c)
        // A filter for VIEW with the default category, the https scheme and the text/html type
        // lets the same call resolve and answer ok.
        shadowOf(dart.app.packageManager).addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW)
            .apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https"); addDataType("text/html") })
        assertEquals(listOf("ok"), dart.call("jarvis/apps", "lanzar", ver))
        val i = started()
        assertEquals("https://ejemplo.pe", i.dataString)
        assertEquals(3, i.getIntExtra("n", 0))
        // The map under extras arrives typed: 3 as an int and true as a boolean.
        assertTrue(i.getBooleanExtra("b", false))
    }

    @Test fun contacts() {
        dart = Dart()
        // The provider returns the rows sorted by name. The expected answer groups them by name
        // and keeps each number once, in first-seen order, so Rosa's repeated 999 111 appears
        // once, before 999 222.
        dart.contactos.filas += listOf("Rosa" to "999 111", "Ana" to "555", "Rosa" to "999 222", "Rosa" to "999 111")
        assertEquals(listOf(listOf(
            mapOf("nombre" to "Ana", "telefonos" to listOf("555")),
            mapOf("nombre" to "Rosa", "telefonos" to listOf("999 111", "999 222")))),
            dart.call("jarvis/apps", "contactos"))
        dart.contactos.denied = true
        // A SecurityException from the provider makes permiso the first item of the answer.
        assertEquals("permiso", (dart.call("jarvis/apps", "contactos") as List<*>)[0])
    }

    @Test fun apps() {
        dart = Dart()
        val pm = shadowOf(dart.app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.notas" })
        for (c in listOf(ComponentName("com.notas", "com.notas.A"), ComponentName("com.notas", "com.notas.B")))
            dart.addApp(c)
        val apps = (dart.call("jarvis/apps", "apps") as List<*>)[0] as List<*>
        // Two launcher activities in com.notas must still yield a single entry for that package;
        // other installed apps are filtered out before comparing.
        assertEquals(listOf("com.notas"), apps.map { (it as Map<*, *>)["pkg"] }.filter { it == "com.notas" })
        assertEquals(listOf(true), dart.call("jarvis/apps", "instalada", mapOf("pkg" to "com.notas")))
        assertEquals(listOf(true), dart.call("jarvis/apps", "abrir_paquete", mapOf("pkg" to "com.notas")))
        assertEquals("com.notas", started().component?.packageName)
        assertEquals(listOf(false), dart.call("jarvis/apps", "abrir_paquete", mapOf("pkg" to "no.such")))
    }

    @Test fun deviceSettingsAndChecks() {
        dart = Dart()
        // Both settings screens must point at this app through a package: URI.
        val pkg = Uri("package:com.galdevel.jarvis")
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(listOf(true), dart.call("jarvis/wake", "canDrawOverlays"))
        dart.call("jarvis/wake", "openOverlaySettings")
        started().let { assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to pkg, it.action to it.data) }
        dart.call("jarvis/wake", "openAppSettings")
        started().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to pkg, it.action to it.data) }
        val power = dart.app.getSystemService(Context.POWER_SERVICE) as PowerManager
        assertEquals(listOf(false), dart.call("jarvis/wake", "batteryUnrestricted"))
        shadowOf(power).setIgnoringBatteryOptimizations("com.galdevel.jarvis", true)
        assertEquals(listOf(true), dart.call("jarvis/wake", "batteryUnrestricted"))
        // The request answers true and opens the battery-optimization request screen.
        assertEquals(listOf(true), dart.call("jarvis/wake", "requestIgnoreBattery"))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().action)
        shadowOf(dart.app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setKeyguardLocked(true)
        assertEquals(listOf(true), dart.call("jarvis/wake", "isKeyguardLocked"))
        assertTrue(((dart.call("jarvis/wake", "manufacturer") as List<*>)[0] as String).contains("Android"))
        dart.call("jarvis/wake", "diag", mapOf("on" to true))
        assertTrue(WakeService.diagOn)
        dart.call("jarvis/wake", "diag", mapOf("on" to false))
        assertFalse(WakeService.diagOn)
    }

    @Test fun installDownloadedApk() {
        dart = Dart()
        // A path with no file behind it makes sin_archivo the first item of the answer.
        assertEquals("sin_archivo", (dart.call("jarvis/wake", "installApk", mapOf("path" to "/no/jarvis.apk")) as List<*>)[0])
        val apk = File(dart.app.filesDir, "jarvis.apk").apply { writeText("apk") }
        val args = mapOf("path" to apk.path)
        assertEquals(listOf(false), dart.call("jarvis/wake", "canInstallApks"))
        // Without permission to install packages, the call answers permiso and opens the
        // unknown-sources settings screen.
        assertEquals(listOf("permiso"), dart.call("jarvis/wake", "installApk", args))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)
        shadowOf(dart.app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(listOf("ok"), dart.call("jarvis/wake", "installApk", args))
        val i = started()
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The file is shared as a content URI under the app's fileprovider authority, with the APK
        // MIME type and a read grant.
        assertEquals("content://com.galdevel.jarvis.fileprovider/files/jarvis.apk", i.dataString)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /**
     * Lets Uri("…") read like a constructor call while parsing through android.net.Uri.
     */
    private fun Uri(s: String) = android.net.Uri.parse(s)
}
