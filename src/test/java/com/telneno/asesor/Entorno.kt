package com.telneno.asesor

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import crmstub.CrmStub
import java.io.File

// Lo que hacen el servidor y el inicio de sesión para las pruebas y el ejemplo de arranque.
object Entorno {
    // Un solo stub por proceso en un puerto libre: ApiClient lee su dirección una sola vez.
    val crm by lazy {
        CrmStub(File("stubs/asesores.json")).also { System.setProperty("asesor.crm.url", it.url) }
    }

    // Guarda el token donde lo lee TokenStorage, como lo deja un inicio de sesión.
    fun iniciarSesion(token: String) {
        crm // arranca el stub y apunta ApiClient a él antes de cualquier llamada
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("sesion", Context.MODE_PRIVATE)
            .edit().putString("token", token).commit()
    }
}
