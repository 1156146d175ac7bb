/*
 * Drives the reminders of the jarvis/alarma channel through Dart, a fresh one per test. programar
 * arms each aviso on AlarmManager, and AlarmaVoz.buscar reads back what is stored for an id.
 * fireNextAlarm waits out the trigger, fires it and returns what text-to-speech said. The tests
 * pin how past and repeating times move forward, and when a reminder's record and alarm disappear.
 */
package com.galdevel.jarvis

import android.app.AlarmManager
import android.content.Context
import android.media.AudioManager
import android.speech.tts.Voice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AlarmaVozTest {
    private lateinit var dart: Dart
    /**
     * One day in milliseconds, 86,400,000, the step of a daily reminder.
     */
    private val day = 24 * 3600_000L

    @Before fun start() { dart = Dart() }
    @After fun stop() = dart.stop()

    private fun alarms() =
        shadowOf(dart.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /**
     * Sends the reminders as the one "avisos" list; the answer is the codec's envelope, so a plain
     * value arrives as a one-element list.
     */
    private fun programar(vararg avisos: Map<String, Any?>) =
        dart.call("jarvis/alarma", "programar", mapOf("avisos" to avisos.toList()))

    @Test fun scheduleAndCancel() {
        val now = System.currentTimeMillis()
        // With now as base, id 3 at now − day + 60 s steps one day to now + 60 s, and id 4 at now
        // − 60 s steps seven days to now + 7 days − 60 s; id 1 stays where it is, and id 2 has no
        // rep and is already past.
        assertEquals(listOf(4), programar(
            mapOf("id" to 1, "millis" to now + 60_000, "texto" to "agua"),
            mapOf("id" to 2, "millis" to now - 60_000, "texto" to "vencido"),
            mapOf("id" to 3, "millis" to now - day + 60_000, "texto" to "diario", "rep" to "diario"),
            mapOf("id" to 4, "millis" to now - 60_000, "texto" to "semanal", "rep" to "semanal")))
        // The expired one-shot is dropped, the repeating ones move on by their period.
        assertEquals(listOf(now + 60_000, now + 60_000, now + 7 * day - 60_000),
            alarms().map { it.triggerAtMs }.sorted())
        assertNull(AlarmaVoz.buscar(dart.app, 2))
        // The record for id 4 is stored with the advanced time, not the one that was sent.
        assertEquals(now + 7 * day - 60_000, AlarmaVoz.buscar(dart.app, 4)?.getLong("millis"))

        assertEquals(listOf(true), dart.call("jarvis/alarma", "cancelar"))
        assertTrue(alarms().isEmpty())
        assertNull(AlarmaVoz.buscar(dart.app, 1))
    }

    @Test fun monthlyKeepsItsDay() {
        // Set for a January 31 two years back: it lands on the last day of its month, not on the 28th.
        val c = Calendar.getInstance().apply { add(Calendar.YEAR, -2); set(Calendar.MONTH, 0); set(Calendar.DAY_OF_MONTH, 31) }
        programar(mapOf("id" to 5, "millis" to c.timeInMillis, "texto" to "Pagar", "rep" to "mensual"))
        // The armed trigger's day must equal its own month's last day, e.g. 30 in April or 28 or
        // 29 in February.
        c.timeInMillis = alarms().single().triggerAtMs
        assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_MONTH))
    }

    @Test fun reminderSpeaksWithItsVoice() {
        val voz = Voice("es-pe-x-jarvis", Locale("es", "PE"), 400, 200, false, emptySet())
        ShadowTextToSpeech.addVoice(voz)
        programar(mapOf("id" to 7, "millis" to System.currentTimeMillis() + 300,
            "texto" to "Tomar la pastilla", "voz" to voz.name, "rate" to 0.5, "pitch" to 1.0))
        assertEquals("Tomar la pastilla", dart.fireNextAlarm())
        // The voice picked by name under "voz" must be the one the engine ends up using.
        assertEquals(voz, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentVoice)
        // A one-shot is dropped once it has fired.
        assertNull(AlarmaVoz.buscar(dart.app, 7))
        assertTrue(alarms().isEmpty())
    }

    @Test fun repeatingReminderIsRearmed() {
        val at = System.currentTimeMillis() + 300
        programar(mapOf("id" to 8, "millis" to at, "texto" to "Caminar", "rep" to "diario"))
        assertEquals("Caminar", dart.fireNextAlarm())
        // Firing a daily reminder rearms it exactly one day after its last trigger.
        assertEquals(listOf(at + day), alarms().map { it.triggerAtMs })
    }

    @Test fun silentRingerSpeaksNothing() {
        (dart.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode =
            AudioManager.RINGER_MODE_VIBRATE
        programar(mapOf("id" to 9, "millis" to System.currentTimeMillis() + 300, "texto" to "Silencio"))
        // With the ringer on vibrate nothing is spoken, yet the one-shot's record is still
        // removed.
        assertNull(dart.fireNextAlarm())
        assertNull(AlarmaVoz.buscar(dart.app, 9))
    }
}
