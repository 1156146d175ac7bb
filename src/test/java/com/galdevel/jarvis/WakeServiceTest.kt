/*
 * Exercises the wake-word service under Robolectric by calling the "jarvis/wake" channel through
 * the Dart helper and polling WakeService's static state. Each test configures phrases,
 * sensitivity, an hour window and VAD, starts the service, then checks state changes, the
 * foreground notification, launched activities, events and saved samples. Answers come back as
 * one-element lists, the success envelope of the channel stubs, so assertions compare against
 * listOf(...). A new helper is made before each test and stopped after it, so no service carries
 * over.
 */
package com.galdevel.jarvis

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WakeServiceTest {
    private lateinit var dart: Dart
    /**
     * Time of day in minutes since midnight, read once per test instance; windows are built as
     * offsets mod 1440, e.g. now=1435 (23:55) gives (now+10)%1440 = 5.
     */
    private val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    @Before fun start() { dart = Dart() }
    @After fun stop() = dart.stop()

    /**
     * The defaults of 0 to 24*60 put any hour inside the window, which the tests rely on to reach
     * "listening".
     */
    private fun configure(startMin: Int = 0, endMin: Int = 24 * 60, sensitivity: String = "media", vad: Boolean = true) =
        dart.call("jarvis/wake", "configure", mapOf("phrases" to listOf("hey jarvis", "oye compu"),
            "sensitivity" to sensitivity, "startMin" to startMin, "endMin" to endMin, "vad" to vad))

    private fun startAndHear(state: String) {
        assertEquals(listOf(true), dart.call("jarvis/wake", "start"))
        // The service changes state on its own schedule, so the state is polled rather than read
        // right after start.
        dart.until(state) { WakeService.stateName == state }
    }

    /**
     * Drains every recorded started activity, so a later call sees only activities started after
     * this one.
     */
    private fun wakeStarted() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .any { it.getBooleanExtra("jarvis_wake", false) }

    @Test fun sentinelControl() {
        configure()
        startAndHear("listening")
        val fg = shadowOf(dart.service!!.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_jarvis, fg.smallIcon.resId)
        assertEquals(listOf(true), dart.call("jarvis/wake", "isRunning"))
        dart.call("jarvis/wake", "pause")
        assertEquals(listOf("paused"), dart.call("jarvis/wake", "state"))
        assertTrue(WakeService.running)
        dart.call("jarvis/wake", "resume")
        dart.until("listening") { WakeService.stateName == "listening" }
        dart.call("jarvis/wake", "stop")
        assertEquals(listOf(false), dart.call("jarvis/wake", "isRunning"))
        assertEquals(listOf("stopped"), dart.call("jarvis/wake", "state"))
        assertNull(dart.service)
    }

    @Test fun restartedBySystemOnlyWhenEnabled() {
        configure()
        WakeService.setEnabled(dart.app, false)
        // A null intent with start id 1 mimics a restart by the system; while disabled, the
        // service must stop itself.
        val off = Robolectric.buildService(WakeService::class.java, null).create().startCommand(0, 1)
        assertTrue(shadowOf(off.get()).isStoppedBySelf && !WakeService.running)
        WakeService.setEnabled(dart.app, true)
        dart.service = Robolectric.buildService(WakeService::class.java, null).create().startCommand(0, 1)
        dart.until("listening") { WakeService.stateName == "listening" }
    }

    @Test fun runningSentinelReloadsSettings() {
        configure()
        startAndHear("listening")
        // A window that opens 10 minutes from now leaves the current time outside it, so the
        // running service must switch to off_hours without being restarted.
        configure(startMin = (now + 10) % 1440, endMin = (now + 20) % 1440)
        dart.until("off_hours") { WakeService.stateName == "off_hours" }
    }

    @Test fun wakeWordOpensMainActivity() {
        val events = mutableListOf<Any?>()
        dart.listen { events.add(it) }
        dart.call("jarvis/wake", "diag", mapOf("on" to true))
        configure()
        dart.loudness = 3000
        startAndHear("recognizing")
        dart.hears("qué hora es")
        assertFalse(wakeStarted())
        dart.until("recognizing") { WakeService.stateName == "recognizing" }
        // The partial result differs from the phrase in case, accents and punctuation; the
        // assertion at 88 expects the partial and the final result together to start only one wake
        // activity.
        dart.hears("¡HÉY, Járvis!", partial = true)
        dart.hears("Héy Jarvis, pon música")
        val wake = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue(wake.getBooleanExtra("jarvis_wake", false) && wake.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertFalse(wakeStarted())
        dart.activity.newIntent(wake)
        dart.idle()
        assertTrue(events.contains(mapOf("event" to "wake")))
        // The non-wake text heard earlier reaches the listener as a diag event because diag was
        // switched on.
        assertTrue(events.contains(mapOf("event" to "diag", "text" to "qué hora es")))
        dart.call("jarvis/wake", "diag", mapOf("on" to false))
    }

    @Test fun voiceSamples() {
        dart.samples = 0
        configure()
        startAndHear("listening")
        // With samples set to 0, saveSample answers null.
        assertEquals(listOf(null), dart.call("jarvis/wake", "saveSample", mapOf("label" to "nada")))
        dart.samples = 320
        dart.loudness = 200
        Thread.sleep(100)
        val first = (dart.call("jarvis/wake", "saveSample", mapOf("label" to "hola")) as List<*>)[0] as String
        // Backdating the first file makes listSamples, expected newest first, put it second.
        File(first).setLastModified(System.currentTimeMillis() - 5000)
        val second = (dart.call("jarvis/wake", "saveSample") as List<*>)[0] as String
        assertEquals("RIFF", File(second).readBytes().copyOf(4).decodeToString())
        val list = (dart.call("jarvis/wake", "listSamples") as List<*>)[0] as List<*>
        assertEquals(listOf(second, first), list.map { (it as Map<*, *>)["path"] })
        assertTrue((list[1] as Map<*, *>)["name"].toString().startsWith("hola_"))
        assertEquals(File(first).length(), (list[1] as Map<*, *>)["bytes"])
        dart.call("jarvis/wake", "deleteSamples")
        assertEquals(listOf(emptyList<Any>()), dart.call("jarvis/wake", "listSamples"))
    }

    @Test fun hourWindow() {
        // For now=600 this is 590 to 580, a window that wraps past midnight and holds 600.
        configure(startMin = (now + 1430) % 1440, endMin = (now + 1420) % 1440)
        startAndHear("listening") // across midnight, now inside
        // For now=600 this is 610 to 590, which leaves 600 outside.
        configure(startMin = (now + 10) % 1440, endMin = (now + 1430) % 1440)
        dart.until("off_hours across midnight") { WakeService.stateName == "off_hours" }
        // For now=600 this is 590 to 610, a window that does not wrap and holds 600.
        configure(startMin = (now + 1430) % 1440, endMin = (now + 10) % 1440)
        dart.until("listening") { WakeService.stateName == "listening" }
    }

    @Test fun voiceLevelAndVad() {
        configure(sensitivity = "baja")
        // At loudness 1500 the test expects "baja" to stay listening and "alta" to reach
        // recognizing.
        dart.loudness = 1500
        startAndHear("listening")
        Thread.sleep(200)
        assertEquals(listOf("listening"), dart.call("jarvis/wake", "state"))
        configure(sensitivity = "alta")
        dart.until("recognizing") { WakeService.stateName == "recognizing" }
        dart.loudness = 0
        // With vad off, silence (loudness 0) still has to reach recognizing.
        configure(vad = false)
        dart.until("recognizing without vad") { WakeService.stateName == "recognizing" }
    }
}
