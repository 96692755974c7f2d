package com.telneno.asesor

import android.content.Context
import com.google.gson.Gson

// Plantilla de mensaje de WhatsApp. id 0 significa que aún no se ha guardado.
data class Plantilla(
    val id: Int,
    val nombre: String,
    val texto: String,
    val rutaImagen: String? = null,
    val rutaVideo: String? = null,
)

/**
 * Keeps the templates on the phone as one JSON list in SharedPreferences, so they survive a
 * restart of the app.
 */
object PlantillaRepository {
    private const val CLAVE = "plantillas"
    private val gson = Gson()

    private fun prefs(context: Context) = context.getSharedPreferences(CLAVE, Context.MODE_PRIVATE)

    fun obtenerTodas(context: Context): List<Plantilla> =
        prefs(context).getString(CLAVE, null)
            ?.let { gson.fromJson(it, Array<Plantilla>::class.java).toList() } ?: emptyList()

    // id 0 gets the next id after the highest one kept; any other id replaces that template in
    // its place, or is added when no template has it.
    fun guardar(context: Context, plantilla: Plantilla) {
        val todas = obtenerTodas(context)
        val nueva = if (plantilla.id != 0) plantilla
                    else plantilla.copy(id = (todas.maxOfOrNull { it.id } ?: 0) + 1)
        escribir(context,
            if (todas.any { it.id == nueva.id }) todas.map { if (it.id == nueva.id) nueva else it }
            else todas + nueva)
    }

    fun eliminar(context: Context, id: Int) = escribir(context, obtenerTodas(context).filter { it.id != id })

    private fun escribir(context: Context, plantillas: List<Plantilla>) =
        prefs(context).edit().putString(CLAVE, gson.toJson(plantillas)).apply()
}
