/*
 * Stores spoken reminders as a JSON array in private SharedPreferences and mirrors each one as an
 * AlarmManager alarm keyed by its id. reemplazar swaps the whole list and programarTodas re-arms
 * everything from storage. After a firing, the receiver reads the entry with buscar before
 * alDisparar drops it or re-arms it. siguiente computes the next time for repeating entries.
 */
package com.galdevel.jarvis

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * Avisos alarma-voz de Jarvis. Guarda los avisos en SharedPreferences y los programa en
 * AlarmManager (exacto si hay permiso, para que el OS despierte el equipo). Al disparar,
 * [AlarmaVozReceiver] habla el texto.
 *
 * Identificador estable por aviso: su `id`; [PendingIntent] con FLAG_UPDATE_CURRENT lo
 * sobreescribe sin riesgo de huérfanos.
 */
object AlarmaVoz {

    private const val PREFS = "jarvis_alarmas"
    private const val KEY = "avisos"
    const val EXTRA_ID = "id"

    /** Reemplaza la lista completa y la programa. */
    fun reemplazar(ctx: Context, avisos: List<Map<String, Any?>>) {
        // Cancelling first needs the old stored ids; after the overwrite below they would be lost
        // and their alarms would stay armed.
        cancelarTodas(ctx)
        val arr = JSONArray()
        for (a in avisos) {
            val o = JSONObject()
            // Maps are stored as given; the rest of the class expects an Int "id", a Long "millis"
            // and an optional "rep" in each.
            for ((k, v) in a) o.put(k, v)
            // A monthly entry keeps the day it was set for, as later stored times may be clamped.
            if (o.optString("rep") == "mensual") o.put("dia", Calendar.getInstance()
                .apply { timeInMillis = o.getLong("millis") }.get(Calendar.DAY_OF_MONTH))
            arr.put(o)
        }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
        programarTodas(ctx)
    }

    /** Programa próxima vez de cada aviso; los vencidos no repetitivos se descartan de la lista. */
    fun programarTodas(ctx: Context) {
        val arr = leer(ctx)
        val ahora = System.currentTimeMillis()
        val nuevo = JSONArray()
        var huboVencido = false
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            var millis = a.getLong("millis")
            val rep = a.optString("rep", "no")
            // Example: a "diario" entry for 08:00 yesterday, checked at 09:00 today, is moved to
            // 08:00 tomorrow; an expired "no" entry is dropped and never scheduled.
            if (millis <= ahora) {
                if (rep == "no") { huboVencido = true; continue } // vencido y no repite → fuera
                millis = siguiente(millis, rep, ahora, a.optInt("dia"))
                a.put("millis", millis)
                huboVencido = true
            }
            nuevo.put(a)
            programar(ctx, a.getInt("id"), millis)
        }
        // Storage is rewritten only when some entry was expired; otherwise the stored list already
        // matches what was scheduled.
        if (huboVencido) prefs(ctx).edit().putString(KEY, nuevo.toString()).apply()
    }

    fun cancelarTodas(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val arr = leer(ctx)
        // A PendingIntent rebuilt with the same id as request code matches the scheduled one, so
        // cancel removes that alarm.
        for (i in 0 until arr.length()) am.cancel(pendiente(ctx, arr.getJSONObject(i).getInt("id")))
        prefs(ctx).edit().remove(KEY).apply()
    }

    fun buscar(ctx: Context, id: Int): JSONObject? {
        val arr = leer(ctx)
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).getInt("id") == id) return arr.getJSONObject(i)
        return null
    }

    /** Tras disparar: reprograma siguiente si repite, o lo descarta si era único. */
    fun alDisparar(ctx: Context, id: Int) {
        val arr = leer(ctx)
        val nuevo = JSONArray()
        val ahora = System.currentTimeMillis()
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            if (a.getInt("id") == id) {
                val rep = a.optString("rep", "no")
                if (rep == "no") continue // único ya disparó → fuera
                // The next time comes from the stored time, not from now, so the time of day is
                // kept; other entries are copied unchanged.
                val nxt = siguiente(a.getLong("millis"), rep, ahora, a.optInt("dia"))
                a.put("millis", nxt)
                programar(ctx, id, nxt)
            }
            nuevo.put(a)
        }
        prefs(ctx).edit().putString(KEY, nuevo.toString()).apply()
    }

    private fun programar(ctx: Context, id: Int, millis: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendiente(ctx, id)
        // Preferimos la alarma exacta. En Android 12+ exige el permiso SCHEDULE_EXACT_ALARM;
        // canScheduleExactAlarms() lo comprueba antes. Si no hay permiso o falla, degradamos a
        // inexacto: nunca crash.
        val desdeAndroid12 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        // canScheduleExactAlarms exists only from Android 12, so older versions go straight to the
        // exact call.
        if (!desdeAndroid12 || am.canScheduleExactAlarms()) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi); return
            } catch (_: SecurityException) { /* cae al siguiente nivel */ }
        } else {
            // SIN permiso exacto: el equipo no garantiza despertar a la hora exacta. El aviso igual
            // suena (un poco después) en vez de crashear.
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi); return
            } catch (_: SecurityException) { /* cae */ }
        }
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi)
    }

    private fun pendiente(ctx: Context, id: Int): PendingIntent {
        val intent = Intent(ctx, AlarmaVozReceiver::class.java).putExtra(EXTRA_ID, id)
        // An explicit mutability flag such as FLAG_IMMUTABLE is required when targeting Android 12
        // and later.
        return PendingIntent.getBroadcast(
            ctx, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Steps base forward one period at a time until it is after ahora; an unknown rep such as "no"
     * returns base unchanged. "mensual" lands on day dia (0: the day of base), or on the last day of
     * a shorter month: January 31 goes to February 28, then to March 31.
     */
    fun siguiente(base: Long, rep: String, ahora: Long, dia: Int): Long {
        val c = Calendar.getInstance().apply { timeInMillis = base }
        val d = if (dia > 0) dia else c.get(Calendar.DAY_OF_MONTH)
        // Tope defensivo: si `base` queda muchos ciclos atrás, un loop ilimitado se cuelga calculando.
        // Tras 800 iteraciones se corta y se devuelve la fecha alcanzada en vez de bloquear.
        var guard = 0
        while (c.timeInMillis <= ahora) {
            // For example, a "diario" base 1000 days back stops after 800 days and returns a time
            // still in the past.
            if (guard++ >= 800) break
            when (rep) {
                "diario" -> c.add(Calendar.DAY_OF_YEAR, 1)
                "semanal" -> c.add(Calendar.DAY_OF_YEAR, 7)
                "mensual" -> {
                    c.set(Calendar.DAY_OF_MONTH, 1); c.add(Calendar.MONTH, 1)
                    c.set(Calendar.DAY_OF_MONTH, minOf(d, c.getActualMaximum(Calendar.DAY_OF_MONTH)))
                }
                else -> return base
            }
        }
        return c.timeInMillis
    }

    /**
     * A missing key reads as an empty array, and unparsable stored text also yields an empty array
     * instead of throwing.
     */
    private fun leer(ctx: Context): JSONArray =
        try { JSONArray(prefs(ctx).getString(KEY, "[]")) } catch (_: Exception) { JSONArray() }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
