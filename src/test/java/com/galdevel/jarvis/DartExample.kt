package com.galdevel.jarvis

import android.content.ComponentName
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Plays the Dart side from a file of lines (-Dlines=FILE), printing each answer:
 *   CHANNEL METHOD [JSON]   a channel call; "now+N" in the JSON is the time N ms from now
 *   listen                  listens on jarvis/wake_events and prints events as they come
 *   wake                    delivers an intent with jarvis_wake=true to MainActivity
 *   alarm                   waits for the next alarm, fires it and prints what is spoken
 *   contact NAME|NUMBER     adds a contact to the device
 *   app PACKAGE LABEL       installs a launcher app on the device
 *   say TEXT                the user speaks: the microphone hears a voice, the recognizer TEXT
 */
@RunWith(RobolectricTestRunner::class)
class DartExample {
    @Test fun run() {
        val dart = Dart()
        for (line in File(System.getProperty("lines")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val (cmd, rest) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
            when (cmd) {
                "listen" -> dart.listen { println("  event: $it") }
                "wake" -> dart.activity.newIntent(Intent().putExtra("jarvis_wake", true))
                "alarm" -> println("  spoken: ${dart.fireNextAlarm()}")
                "contact" -> dart.contactos.filas += rest.substringBefore("|") to rest.substringAfter("|")
                "app" -> rest.substringBefore(" ").let { dart.addApp(ComponentName(it, "$it.Main"), rest.substringAfter(" ")) }
                "say" -> {
                    dart.loudness = 4000
                    dart.until("the sentinel hears a voice") { WakeService.stateName == "recognizing" }
                    dart.loudness = 0
                    dart.hears(rest)
                    dart.runActivities()
                }
                else -> {
                    val (method, json) = (rest.split(" ", limit = 2) + "").let { it[0] to it[1] }
                    val args = json.ifEmpty { null }?.replace(Regex("now\\+(\\d+)")) {
                        (System.currentTimeMillis() + it.groupValues[1].toLong()).toString()
                    }?.let { plain(JSONObject(it)) }
                    println("  answer: ${dart.call(cmd, method, args)}")
                }
            }
            dart.idle()
        }
        dart.stop()
    }

    /** JSON as the codec hands it to Kotlin: maps, lists and plain values. */
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }
}
