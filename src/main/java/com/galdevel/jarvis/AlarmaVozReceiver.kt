/*
 * Speaks a reminder when its alarm fires, unless the ringer is silent or on vibrate. It looks the
 * entry up and lets AlarmaVoz re-arm it or drop it. It then holds the broadcast open with goAsync
 * and a partial wake lock while a TextToSpeech engine is set up and reads the text. A single
 * terminar routine, guarded by a flag, stops the engine, releases the lock and finishes the
 * broadcast when speech ends, fails or the 9 s cap expires.
 */
package com.galdevel.jarvis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Se dispara la hora de un aviso. Si el timbre no está en modo normal, NO habla (respeta el
 * silencio aunque haya programado el aviso). Si está audible, mantiene el CPU despierto, lee el
 * texto con TTS y gestiona la repetición.
 */
class AlarmaVozReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val id = intent.getIntExtra(AlarmaVoz.EXTRA_ID, -1)
    if (id < 0) return
    val app = context.applicationContext
    // The entry is read before alDisparar because that call removes one-shot entries from storage.
    val aviso = AlarmaVoz.buscar(app, id)
    AlarmaVoz.alDisparar(app, id) // reprograma repetitivos y descarta únicos (incluso si ya no suena)
    if (aviso == null) return
    // Timbre en silencio o vibración → no interrumpir.
    val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    if (am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return

    val pendiente = goAsync()
    val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Wake-lock parcial: mantiene el CPU despierto mientras se lee el aviso.
    val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jarvis:alarma_voz")
    // The 20 s timeout outlasts the 9 s cap, so terminar normally releases the lock first.
    wl.acquire(20_000)

    val main = Handler(Looper.getMainLooper())
    var tts: TextToSpeech? = null
    var cerrado = false
    fun terminar() {
      // The flag makes later calls from the timer, the listener or a failed init do nothing, so
      // finish runs once.
      if (cerrado) return; cerrado = true
      try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
      try { if (wl.isHeld) wl.release() } catch (_: Exception) {}
      pendiente.finish()
    }
    main.postDelayed({ terminar() }, 9000) // tope de 9 s
    tts = TextToSpeech(app) { status ->
      if (status != TextToSpeech.SUCCESS) { terminar(); return@TextToSpeech }
      val t = tts ?: return@TextToSpeech
      // The first of these Spanish locales that the engine supports is used; if none is available
      // the engine keeps its default language.
      for (loc in listOf(Locale("es", "PE"), Locale("es", "US"), Locale("es", "MX"), Locale("es", "ES"))) {
        if (t.isLanguageAvailable(loc) >= TextToSpeech.LANG_AVAILABLE) { t.language = loc; break }
      }
      // Voz elegida por el usuario ganando al default ; si no es instalable/válida, cae al default.
      aviso.optString("voz", "").takeIf { it.isNotEmpty() }?.let { vn ->
        try {
          t.voices?.firstOrNull { it.name == vn }?.let { t.voice = it }
        } catch (_: Exception) { /* voz no instalable → deja el default */ }
      }
      // rate del usuario 0.25–1.0 (0.5 = normal) → speechRate 1.0 normal.
      t.setSpeechRate(aviso.optDouble("rate", 0.5).toFloat().coerceIn(0.25f, 1.0f) * 2f)
      t.setPitch(aviso.optDouble("pitch", 1.0).toFloat().coerceIn(0.5f, 2f))
      t.setAudioAttributes(AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build())
      t.setOnUtteranceProgressListener(AlarmaVozListener(main) { terminar() })
      main.postDelayed({
        // The flag check skips speaking if the 9 s cap already closed everything during the 1.5 s
        // wait.
        if (!cerrado) t.speak(aviso.optString("texto", ""), TextToSpeech.QUEUE_FLUSH, Bundle(), "jarvis_aviso")
      }, 1500) // da tiempo a que el motor esté listo
    }
  }
}
