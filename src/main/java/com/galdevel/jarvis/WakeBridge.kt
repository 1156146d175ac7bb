package com.galdevel.jarvis

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

/// Puente host↔WakeService que sobrevive al ciclo de vida de la Activity.
/// El EventSink del EventChannel se adjunta cuando Dart escucha; si se
/// emite "wake" sin sink (arranque en frío desde pantalla de bloqueo),
/// el evento se RETIENE en pendingWake y Dart lo consume después.
object WakeBridge {
    /**
     * Read and written only inside main-looper code here: in attach from the channel handler, and
     * in emit's posted block.
     */
    private var sink: EventChannel.EventSink? = null
    private val main = Handler(Looper.getMainLooper())

    @Volatile var pendingWake = false

    fun attach(s: EventChannel.EventSink?) {
        sink = s
    }

    /// Emite al sink bajo el main thread; si no hay sink y el evento es
    /// "wake", lo guarda en pendingWake.
    fun emit(event: String, data: Map<String, Any?> = emptyMap()) {
        // Works on a copy of data; an "event" key in data is overwritten.
        val msg = HashMap<String, Any?>(data)
        msg["event"] = event
        main.post {
            val s = sink
            // The sink is checked when the post runs, not when emit is called.
            if (s != null) {
                s.success(msg)
            } else if (event == "wake") {
                // Only "wake" is retained; other events with no sink are dropped.
                pendingWake = true
            }
        }
    }
}
