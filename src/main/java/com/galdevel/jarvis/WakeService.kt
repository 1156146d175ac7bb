/*
 * The voice sentinel: a microphone foreground service. A background thread reads the microphone
 * and keeps the last 3 s of audio; inside the hour window, a voice louder than the sensitivity's
 * level (or, without vad, every time) hands the microphone to SpeechRecognizer for one utterance.
 * A result holding a wake phrase opens MainActivity with jarvis_wake=true, and listening resumes.
 */
package com.galdevel.jarvis

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.json.JSONArray
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.Normalizer
import java.util.Calendar

/** Centinela vocal: escucha la frase de activación y despierta a Jarvis. */
class WakeService : Service() {

  companion object {
    private const val PREFS = "jarvis_wake"
    private const val CANAL = "jarvis_centinela"
    private const val NOTIF = 1
    private const val HZ = 16000

    /** Nivel RMS (16 bits) que debe superar una trama para despertar al reconocedor. */
    private val NIVELES = mapOf("alta" to 300, "media" to 1000, "baja" to 2500)

    @Volatile var running = false
      private set
    @Volatile var stateName = "stopped"
      private set
    @Volatile var diagOn = false

    /** Últimos 3 s de audio: anillo circular y total de muestras escritas. */
    private val anillo = ShortArray(HZ * 3)
    private var escritas = 0L

    fun setEnabled(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("enabled", on).apply()

    fun saveConfig(ctx: Context, phrases: List<String>, sensitivity: String,
                   startMin: Int, endMin: Int, vad: Boolean) {
      prefs(ctx).edit()
        .putString("phrases", JSONArray(phrases).toString())
        .putString("sensitivity", sensitivity)
        .putInt("startMin", startMin).putInt("endMin", endMin)
        .putBoolean("vad", vad).apply()
    }

    fun samplesDir(ctx: Context): File = File(ctx.filesDir, "wake_samples").apply { mkdirs() }

    /** Guarda el audio retenido como WAV 16 kHz mono 16 bits; null si aún no se oyó nada. */
    fun saveSample(ctx: Context, label: String): String? {
      val pcm = synchronized(anillo) {
        val n = minOf(escritas, anillo.size.toLong()).toInt()
        ShortArray(n) { anillo[((escritas - n + it) % anillo.size).toInt()] }
      }
      if (pcm.isEmpty()) return null
      val datos = pcm.size * 2
      val b = ByteBuffer.allocate(44 + datos).order(ByteOrder.LITTLE_ENDIAN)
      b.put("RIFF".toByteArray()).putInt(36 + datos).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(HZ).putInt(HZ * 2)
        .putShort(2).putShort(16).put("data".toByteArray()).putInt(datos)
      for (s in pcm) b.putShort(s)
      val f = File(samplesDir(ctx), "${label.replace(Regex("[^\\w-]"), "_")}_${System.currentTimeMillis()}.wav")
      f.writeBytes(b.array())
      return f.absolutePath
    }

    /** Sin acentos, mayúsculas ni puntuación, con un espacio a cada lado. */
    private fun normalizar(s: String) = " " + Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
      .replace(Regex("\\p{M}+"), "").replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim() + " "

    private fun prefs(ctx: Context): SharedPreferences =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  }

  private val main = Handler(Looper.getMainLooper())
  private val nm by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
  /** El hilo lector vive mientras sea éste; detener() lo suelta. */
  @Volatile private var hilo: Thread? = null
  private var sr: SpeechRecognizer? = null
  private var pausado = false
  private var desperto = false

  // Ajustes, leídos en START y REFRESH.
  private var frases = listOf<String>()
  private var nivel = 1000
  private var ini = 7 * 60
  private var fin = 20 * 60
  private var vad = true

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Relanzado por el sistema sin intent: sigue solo si quedó habilitado.
    val accion = intent?.action
      ?: if (prefs(this).getBoolean("enabled", false)) "jarvis.START" else "jarvis.STOP"
    if (!running && accion != "jarvis.START") { stopSelf(); return START_NOT_STICKY }
    when (accion) {
      "jarvis.START" -> {
        cargar()
        synchronized(anillo) { escritas = 0 } // cada arranque empieza a oír de cero
        running = true; pausado = false
        nm.createNotificationChannel(
          NotificationChannel(CANAL, "Centinela", NotificationManager.IMPORTANCE_LOW))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
          startForeground(NOTIF, notificacion(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(NOTIF, notificacion())
        detener(); escuchar()
      }
      "jarvis.STOP" -> { apagar(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
      "jarvis.PAUSE" -> { pausado = true; detener(); estado("paused") }
      "jarvis.RESUME" -> { pausado = false; detener(); escuchar() }
      "jarvis.REFRESH" -> { cargar(); if (!pausado) { detener(); escuchar() } }
    }
    return START_STICKY
  }

  override fun onDestroy() {
    apagar()
    super.onDestroy()
  }

  private fun apagar() {
    detener()
    sr?.destroy(); sr = null
    running = false
    estado("stopped")
  }

  private fun cargar() {
    val p = prefs(this)
    val arr = JSONArray(p.getString("phrases", null) ?: "[\"hey jarvis\"]")
    frases = (0 until arr.length()).map { normalizar(arr.getString(it)) }
    nivel = NIVELES[p.getString("sensitivity", "media")] ?: 1000
    ini = p.getInt("startMin", 7 * 60)
    fin = p.getInt("endMin", 20 * 60)
    vad = p.getBoolean("vad", true)
  }

  private fun notificacion(): Notification = Notification.Builder(this, CANAL)
    .setSmallIcon(R.drawable.ic_stat_jarvis)
    .setContentTitle("Jarvis")
    .setContentText(stateName)
    .setOngoing(true)
    .build()

  private fun estado(s: String) {
    if (s == stateName) return
    stateName = s
    if (running) nm.notify(NOTIF, notificacion())
    if (diagOn) WakeBridge.emit("diag", mapOf("state" to s))
  }

  /** Minutos desde medianoche dentro de [ini, fin); si ini > fin la ventana cruza la medianoche. */
  private fun enVentana(): Boolean {
    val c = Calendar.getInstance()
    val m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    return if (ini <= fin) m in ini until fin else m >= ini || m < fin
  }

  private fun detener() {
    hilo = null
    sr?.cancel()
  }

  /** Lee el micrófono en segundo plano hasta que detener() lo suelte o haya voz que reconocer. */
  private fun escuchar() {
    if (!running || pausado) return
    estado(if (enVentana()) "listening" else "off_hours")
    val t = Thread {
      val tam = maxOf(AudioRecord.getMinBufferSize(HZ, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT), HZ / 5)
      val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, HZ,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, tam)
      val trama = ShortArray(HZ / 10)
      var voz = false
      try {
        rec.startRecording()
        while (hilo === Thread.currentThread()) {
          val n = rec.read(trama, 0, trama.size)
          if (n <= 0) continue
          var suma = 0.0
          synchronized(anillo) {
            for (i in 0 until n) {
              anillo[(escritas % anillo.size).toInt()] = trama[i]; escritas++
              suma += trama[i].toDouble() * trama[i]
            }
          }
          if (!enVentana()) { estado("off_hours"); continue }
          estado("listening")
          if (!vad || Math.sqrt(suma / n) > nivel) { voz = true; break }
        }
      } catch (_: IllegalStateException) {
        // micrófono no disponible (sin permiso u ocupado): no se escucha
      } finally {
        rec.release()
      }
      // El micrófono queda libre para el reconocedor.
      val yo = Thread.currentThread()
      if (voz) main.post { if (hilo === yo) { hilo = null; reconocer() } }
    }
    hilo = t
    t.start()
  }

  private fun reconocer() {
    estado("recognizing")
    desperto = false
    val r = sr ?: SpeechRecognizer.createSpeechRecognizer(this).also {
      it.setRecognitionListener(oyente); sr = it
    }
    r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
  }

  /** Busca una frase de activación en los textos reconocidos; despierta una vez por enunciado. */
  private fun revisar(b: Bundle?) {
    val textos = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
    for (t in textos) {
      if (diagOn) WakeBridge.emit("diag", mapOf("text" to t))
      val n = normalizar(t)
      if (!desperto && frases.any { n.contains(it) }) {
        desperto = true
        startActivity(Intent(this, MainActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra("jarvis_wake", true))
      }
    }
  }

  /** Tras cada frase o error, vuelve a escuchar. */
  private fun volver() {
    if (hilo == null) escuchar()
  }

  private val oyente = object : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
    override fun onPartialResults(partialResults: Bundle?) = revisar(partialResults)
    override fun onResults(results: Bundle?) { revisar(results); volver() }
    override fun onError(error: Int) = volver()
  }
}
