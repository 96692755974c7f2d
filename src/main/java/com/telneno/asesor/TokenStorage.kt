package com.telneno.asesor

import android.content.Context

// Token de sesión que deja el inicio de sesión en el teléfono; null si no hay sesión.
object TokenStorage {
    fun obtenerToken(context: Context): String? =
        context.getSharedPreferences("sesion", Context.MODE_PRIVATE).getString("token", null)
}
