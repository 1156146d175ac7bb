/*
 * Runs device actions that callers describe as plain maps and strings. It can build and start an
 * Intent, check whether a package is installed, or open an app by its launch intent. It can also
 * list launcher apps and phone contacts as maps. The starting methods report failure as a result
 * string or false instead of throwing.
 */
package com.galdevel.jarvis

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract

/** Ejecutores nativos: lanzar intents declarativos (action+data+type+pkg+extras), comprobar y
 *  abrir paquetes, listar apps lanzables y contactos. */
object AppsBridge {

  /** Una acción declarativa → texto de resultado ("ok", "no_app" o "error:..."). */
  fun lanzar(ctx: Context, a: Map<String, Any?>): String {
    val intent = Intent()
    (a["action"] as? String)?.let { intent.action = it }
    val data = a["data"] as? String
    val type = a["type"] as? String
    // Data and type are set together through setDataAndType, because setting the data alone clears
    // the type and setting the type alone clears the data.
    when {
      data != null && type != null -> intent.setDataAndType(Uri.parse(data), type)
      data != null -> intent.data = Uri.parse(data)
      type != null -> intent.type = type
    }
    (a["pkg"] as? String)?.let { intent.setPackage(it) }
    (a["extras"] as? Map<*, *>)?.forEach { (key, v) ->
      val k = key as? String ?: return@forEach
      // Only String, Int, Long, Boolean and Double values are copied; other value types and
      // non-String keys are skipped silently.
      when (v) {
        is String -> intent.putExtra(k, v)
        is Int -> intent.putExtra(k, v)
        is Long -> intent.putExtra(k, v)
        is Boolean -> intent.putExtra(k, v)
        is Double -> intent.putExtra(k, v)
      }
    }
    // Lets startActivity work when ctx is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
      ctx.startActivity(intent)
      "ok"
    } catch (_: ActivityNotFoundException) {
      "no_app"
    } catch (e: Exception) {
      "error:" + (e.message ?: e.javaClass.simpleName)
    }
  }

  /** ¿Está instalado este paquete? */
  fun instalada(ctx: Context, pkg: String): Boolean = try {
    // A missing package makes getPackageInfo throw, which becomes false.
    ctx.packageManager.getPackageInfo(pkg, 0); true
  } catch (_: Exception) { false }

  /** Abre un paquete con su intent de lanzamiento; false si no tiene o no se pudo abrir. */
  fun abrirPaquete(ctx: Context, pkg: String): Boolean {
    val i = ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return false
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try { ctx.startActivity(i); true } catch (_: Exception) { false }
  }

  /** Apps lanzables como {nombre, pkg} (query MAIN+LAUNCHER, nombre vía loadLabel). */
  fun apps(ctx: Context): List<Map<String, String>> {
    val pm = ctx.packageManager
    val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val lista = pm.queryIntentActivities(main, 0).map { ri ->
      mapOf(
        "nombre" to ri.loadLabel(pm).toString(),
        "pkg" to ri.activityInfo.packageName
      )
    }
    // An app with several launcher activities appears once, keeping the first label found.
    return lista.distinctBy { it["pkg"] }
  }

  /** Contactos agrupados por nombre con sus números crudos. */
  fun contactos(ctx: Context): List<Map<String, Any>> {
    val agrupado = linkedMapOf<String, MutableList<String>>()
    ctx.contentResolver.query(
      ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
      arrayOf(
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER
      ),
      null, null,
      ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
    )?.use { c ->
      val iN = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
      val iP = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
      while (c.moveToNext()) {
        // Rows missing a name or a number are skipped.
        val nombre = c.getString(iN) ?: continue
        val numero = c.getString(iP) ?: continue
        // Rows arrive sorted by name and the linked map keeps that order. Numbers are grouped
        // under equal display names, and an exact duplicate string is added once. Differently
        // formatted copies of one number both stay.
        agrupado.getOrPut(nombre) { mutableListOf() }.let { if (numero !in it) it.add(numero) }
      }
    }
    return agrupado.map { (nombre, nums) ->
      mapOf("nombre" to nombre, "telefonos" to nums)
    }
  }
}
