/*
 * Adapts TextToSpeech progress callbacks to the receiver's shutdown: completion or error posts
 * terminar to the main-thread handler, and start is ignored.
 */
package com.galdevel.jarvis

import android.os.Handler
import android.speech.tts.UtteranceProgressListener

/** Cierra el aviso al terminar de leer (o se apaga si el emisor falla). */
internal class AlarmaVozListener(
  private val main: Handler,
  private val terminar: () -> Unit,
) : UtteranceProgressListener() {
  override fun onStart(utteranceId: String?) {}
  override fun onDone(utteranceId: String?) { main.post { terminar() } }
  @Deprecated("Deprecated in Java")
  override fun onError(utteranceId: String?) { main.post { terminar() } }
}
