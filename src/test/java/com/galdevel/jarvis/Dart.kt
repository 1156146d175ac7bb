package com.galdevel.jarvis

import android.app.AlarmManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/**
 * Plays the Dart side and the host's part that Robolectric doesn't do alone: launches MainActivity
 * as the launcher does, calls its channels, runs the services and activities it starts, fires due
 * alarms, and answers for the device's microphone and contacts.
 */
class Dart(launch: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
    val app: Context = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    val contactos = Contactos().also { ShadowContentResolver.registerProviderInternal("com.android.contacts", it) }
    var service: ServiceController<WakeService>? = null
    private var startId = 0
    /** What the microphone hears: samples per 20 ms read (0: nothing) and their loudness. */
    @Volatile var samples = 320
    @Volatile var loudness = 0

    init {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                val n = minOf(samples, size)
                for (i in 0 until n) a[offset + i] = (if (i % 2 == 0) loudness else -loudness).toShort()
                return n
            }
        })
        idle()
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Calls a method as Dart's invokeMethod does; the answer is the codec's envelope. */
    fun call(channel: String, method: String, args: Any? = null): Any? {
        var answer: Any? = "no answer"
        activity.get().flutterEngine.dartExecutor.binaryMessenger
            .send(channel, MethodCall(method, args)) { answer = it }
        idle()
        runServices()
        return answer
    }

    /** Listens on jarvis/wake_events; each event is handed to onEvent. */
    fun listen(onEvent: (Any?) -> Unit) {
        activity.get().flutterEngine.dartExecutor.binaryMessenger
            .send("jarvis/wake_events", MethodCall("listen", null)) { onEvent((it as List<*>)[0]) }
    }

    /** Runs the WakeService starts that were asked of Android, on one service as Android does. */
    fun runServices() {
        while (true) {
            val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
            val s = service ?: Robolectric.buildService(WakeService::class.java, i).create()
            service = s
            s.withIntent(i).startCommand(0, ++startId)
            if (shadowOf(s.get()).isStoppedBySelf) { s.destroy(); service = null }
        }
    }

    /** Hands an activity that the app started for MainActivity to the running one (singleTop). */
    fun runActivities() {
        val s = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val i = s.nextStartedActivity ?: return
            if (i.component?.className == MainActivity::class.java.name) activity.newIntent(i)
        }
    }

    /**
     * Waits for the next alarm (the app reads the wall clock), fires it and starts the
     * TextToSpeech engine it made, as the device's does; what it spoke, or null.
     */
    fun fireNextAlarm(): String? {
        val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = am.scheduledAlarms.minByOrNull { it.triggerAtMs } ?: return null
        val wait = alarm.triggerAtMs - System.currentTimeMillis()
        if (wait > 0) { Thread.sleep(wait); idle(wait) }
        val before = ShadowTextToSpeech.getLastTextToSpeechInstance()
        am.fireAlarm(alarm)
        idle()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        if (tts == null || tts === before) return null
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle(1500)
        return shadowOf(tts).lastSpokenText
    }

    /** Installs a launcher activity on the device. */
    fun addApp(c: ComponentName, label: String? = null) {
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(c).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The recognizer hears text, as a partial or a final result. */
    fun hears(text: String, partial: Boolean = false) {
        val b = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        val sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        if (partial) sr.triggerOnPartialResults(b) else sr.triggerOnResults(b)
    }

    /** Waits, running the main looper, until cond holds; fails naming what was awaited. */
    fun until(what: String, cond: () -> Boolean) {
        repeat(300) { idle(); if (cond()) return; Thread.sleep(10) }
        throw AssertionError(what)
    }

    fun stop() {
        service?.destroy()
        activity.pause().stop().destroy()
    }
}

/** The device's contacts: name and number rows, sorted by name; denied throws as Android does. */
class Contactos : ContentProvider() {
    val filas = mutableListOf<Pair<String, String>>()
    var denied = false

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       args: Array<String>?, sortOrder: String?): MatrixCursor {
        if (denied) throw SecurityException("Permission Denial: READ_CONTACTS")
        val c = MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER))
        filas.sortedBy { it.first }.forEach { c.addRow(arrayOf(it.first, it.second)) }
        return c
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
