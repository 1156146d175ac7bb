/*
 * Hosts the Flutter screen and connects it to native code through one event channel and three
 * method channels, all set up on the engine's binary messenger. An intent carrying the
 * "jarvis_wake" extra, on cold start or while running, lets the activity show over the lock
 * screen, turns the screen on and emits a "wake" event through WakeBridge. onStop clears those two
 * flags again. "jarvis/alarma" calls go to AlarmaVoz, "jarvis/apps" calls go to AppsBridge, and
 * "jarvis/wake" calls control WakeService, its sample files and its configuration, and open system
 * settings screens. Commands to a running service travel as intents whose actions start with
 * "jarvis.".
 */
package com.galdevel.jarvis

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.File

class MainActivity : FlutterFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate handles the intent that created the activity, and onNewIntent handles intents
        // that reach an instance that already exists.
        handleWakeIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so a later getIntent returns this newest intent
        // instead of the one the activity was created with.
        setIntent(intent)
        handleWakeIntent(intent)
    }

    private fun handleWakeIntent(i: Intent?) {
        if (i?.getBooleanExtra("jarvis_wake", false) == true) {
            // Removing the extra consumes the flag on this Intent object, so calling
            // handleWakeIntent again with the same object does nothing.
            i.removeExtra("jarvis_wake")
            // Sobre la pantalla de bloqueo: la pantalla debe ENCENDERSE
            // (sin obligar a desbloquear). Las flags se limpian al salir
            // al fondo (ver onStop).
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            // emit posts to the main looper, so the event is delivered or retained only after this
            // method has returned.
            WakeBridge.emit("wake") // cubre el caso arranque en frío:
                                    // el EventSink aún no existe; el bit
                                    // pendingWake garantiza la entrega.
        }
    }

    override fun onStop() {
        super.onStop()
        // Al salir al fondo dejamos la actividad en su estado "normal"
        // (ya no sobre la pantalla de bloqueo).
        setShowWhenLocked(false)
        setTurnScreenOn(false)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Canal de eventos hacia Dart (p. ej. "wake").
        EventChannel(messenger, "jarvis/wake_events").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // Dart's listen hands over the sink. Cancel clears it, so later "wake" emits
                    // set WakeBridge.pendingWake instead of being sent.
                    WakeBridge.attach(events)
                }
                override fun onCancel(arguments: Any?) { WakeBridge.attach(null) }
            })

        // Canal de alarmas por voz: programar o cancelar avisos.
        MethodChannel(messenger, "jarvis/alarma").setMethodCallHandler { call, result ->
            when (call.method) {
                "programar" -> {
                    // A missing "avisos" argument becomes an empty list. The success value is the
                    // number of entries sent in, so three entries return 3 whatever AlarmaVoz does
                    // with them. Any exception from reemplazar becomes error code "alarma".
                    val avisos = call.argument<List<Map<String, Any?>>>("avisos") ?: emptyList()
                    try {
                        AlarmaVoz.reemplazar(this, avisos)
                        result.success(avisos.size)
                    } catch (e: Exception) {
                        result.error("alarma", e.message, null)
                    }
                }
                "cancelar" -> {
                    // This call has no try, unlike "programar", so an exception here is not turned
                    // into a channel error.
                    AlarmaVoz.cancelarTodas(this)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // Canal de acciones de apps de Jarvis: lanzar, leer contactos y
        // apps instaladas.
        MethodChannel(messenger, "jarvis/apps").setMethodCallHandler { call, result ->
            try {
                // Every branch runs inside one try. The SecurityException clause comes before the
                // general one, so permission failures keep the "permiso" code. A missing "pkg"
                // becomes an empty string, and non-map "lanzar" arguments become an empty map.
                when (call.method) {
                    "lanzar" -> result.success(
                        AppsBridge.lanzar(
                            this, call.arguments as? Map<String, Any?> ?: emptyMap()))
                    "contactos" -> result.success(
                        AppsBridge.contactos(this))
                    "apps" -> result.success(
                        AppsBridge.apps(this))
                    "instalada" -> result.success(
                        AppsBridge.instalada(
                            this, call.argument<String>("pkg") ?: ""))
                    "abrir_paquete" -> result.success(
                        AppsBridge.abrirPaquete(
                            this, call.argument<String>("pkg") ?: ""))
                    else -> result.notImplemented()
                }
            } catch (e: SecurityException) {
                result.error("permiso", e.message, null)
            } catch (e: Exception) {
                result.error("apps", e.message, null)
            }
        }

        // Canal de gestión del centinela vocal (control + muestras).
        MethodChannel(messenger, "jarvis/wake").setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // The enabled flag is saved before the start attempt and stays set even if
                    // starting fails with "start_failed". ContextCompat uses
                    // startForegroundService on API 26+ and startService below that.
                    WakeService.setEnabled(this, true)
                    val i = Intent(this, WakeService::class.java)
                        .setAction("jarvis.START")
                    try {
                        ContextCompat.startForegroundService(this, i)
                        result.success(true)
                    } catch (e: Exception) { result.error("start_failed", e.message, null) }
                }
                "stop" -> {
                    WakeService.setEnabled(this, false)
                    // The result is always true, because sendAction swallows any start failure.
                    sendAction("jarvis.STOP"); result.success(true)
                }
                "pause" -> { sendAction("jarvis.PAUSE"); result.success(true) }
                "resume" -> { sendAction("jarvis.RESUME"); result.success(true) }
                "isRunning" -> result.success(WakeService.running)
                "state" -> result.success(WakeService.stateName)
                "saveSample" -> {
                    val label = call.argument<String>("label") ?: "muestra"
                    result.success(WakeService.saveSample(this, label))
                }
                "listSamples" -> {
                    val dir = WakeService.samplesDir(this)
                    // listFiles returns null when the directory is missing or unreadable, and
                    // orEmpty then yields an empty list. Only .wav files are kept, newest first:
                    // an older a.wav and a newer b.wav come back as [b.wav, a.wav], each as a
                    // path/name/bytes map.
                    val files = dir.listFiles()?.filter { it.extension == "wav" }
                        ?.sortedByDescending { it.lastModified() }.orEmpty()
                    result.success(files.map {
                        mapOf("path" to it.absolutePath, "name" to it.name, "bytes" to it.length())
                    })
                }
                "deleteSamples" -> {
                    // This deletes every file in the samples directory, not only .wav files.
                    // Failed deletes are ignored and the result is still true.
                    WakeService.samplesDir(this).listFiles()
                        ?.forEach { it.delete() }
                    result.success(true)
                }
                "configure" -> {
                    // Wake words (lista; compat. con la app vieja via "phrase"),
                    // sensibilidad, ventana horaria 24h, VAD.
                    val phrases = call.argument<List<String>>("phrases")
                        ?: listOf(call.argument<String>("phrase") ?: "hey jarvis")
                    // Phrases fall back to the single "phrase" argument, then to "hey jarvis". The
                    // window is in minutes from midnight: the defaults 420 and 1200 mean 07:00 to
                    // 20:00.
                    WakeService.saveConfig(
                        this, phrases,
                        call.argument<String>("sensitivity") ?: "media",
                        call.argument<Int>("startMin") ?: 7 * 60,
                        call.argument<Int>("endMin") ?: 20 * 60,
                        call.argument<Boolean>("vad") ?: true)
                    // A running service is told to reload through REFRESH. Otherwise the config is
                    // only saved.
                    if (WakeService.running)
                        sendAction("jarvis.REFRESH")
                    result.success(true)
                }
                "canDrawOverlays" -> result.success(Settings.canDrawOverlays(this))
                "openOverlaySettings" -> {
                    // Success only means the settings screen was opened, not that the permission
                    // was granted.
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")))
                    result.success(true)
                }
                "openAppSettings" -> {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")))
                    result.success(true)
                }
                "installApk" -> {
                    // OTA: instalar el APK descargado (PackageInstaller vía intent).
                    val path = call.argument<String>("path")
                    val apk = path?.let { File(it) }
                    // A null path and a path to a missing file both end in the "sin_archivo"
                    // error.
                    if (apk == null || !apk.exists()) {
                        result.error("sin_archivo", "No se encontró el APK descargado", null)
                    } else if (!packageManager.canRequestPackageInstalls()) {
                        // Pedir permiso explícito para instalar desde Jarvis.
                        startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName")))
                        // When install permission is missing, the settings screen opens and
                        // "permiso" is returned. The caller has to call installApk again once
                        // permission is granted.
                        result.success("permiso")
                    } else {
                        try {
                            // The authority must match a FileProvider declared by the app.
                            // getUriForFile throws for files outside its configured paths, and
                            // that lands in "instalar".
                            val uri = FileProvider.getUriForFile(
                                this, "$packageName.fileprovider", apk)
                            // NEW_TASK plus the read-URI grant let the package installer open the
                            // content URI.
                            val i = Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                          Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            startActivity(i); result.success("ok")
                        } catch (e: Exception) {
                            result.error("instalar", e.message, null)
                        }
                    }
                }
                "canInstallApks" -> result.success(packageManager.canRequestPackageInstalls())
                "batteryUnrestricted" -> {
                    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                    result.success(pm.isIgnoringBatteryOptimizations(packageName))
                }
                "requestIgnoreBattery" -> {
                    // Pide EXENCIÓN de Doze para Jarvis (diálogo oficial del sistema).
                    try {
                        // If the per-app exemption dialog cannot start, the general battery
                        // settings list opens instead. That second start is not guarded, so its
                        // exception escapes. Otherwise the result is true on either path.
                        startActivity(Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName")))
                    } catch (_: Exception) {
                        // si la acción falla, abrir los ajustes globales
                        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    }
                    result.success(true)
                }
                "isKeyguardLocked" -> {
                    // ¿Está activa la pantalla de bloqueo?
                    val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    // True while the lock screen is showing, whether or not the activity is shown
                    // over it.
                    result.success(km.isKeyguardLocked)
                }
                "manufacturer" -> {
                    // diagnóstico: fabricante, modelo y versión de Android.
                    result.success("${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})")
                }
                "consumePendingWake" -> {
                    // el centinela detectó la voz y NO había canal vivo:
                    // se entrega una sola vez.
                    val pending = WakeBridge.pendingWake
                    // Reading and then clearing the flag makes each retained wake come back true
                    // once. A second call returns false until emit sets it again.
                    WakeBridge.pendingWake = false
                    result.success(pending)
                }
                "diag" -> {
                    // activa/desactiva el diagnóstico del servicio
                    WakeService.diagOn =
                        call.argument<Boolean>("on") ?: false
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    /// Envía una orden al servicio; los fallos se ignoran.
    private fun sendAction(action: String) {
        val i = Intent(this, WakeService::class.java)
            .setAction(action)
        // startService can throw, for example when the app is in the background on API 26+, and
        // the exception is dropped here.
        try { startService(i) } catch (_: Exception) {}
    }
}
