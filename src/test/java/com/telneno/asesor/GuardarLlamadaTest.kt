package com.telneno.asesor

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.provider.ContactsContract
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class GuardarLlamadaTest {
    private val contexto: Context = ApplicationProvider.getApplicationContext()
    private val crm = Entorno.crm
    private val alarmManager = shadowOf(contexto.getSystemService(AlarmManager::class.java))
    private var guardando = true
    private var mensaje = ""
    private var esError = false

    // Como lo llama el formulario de una llamada, con su estado.
    private fun guardar(
        telefono: String,
        existente: ClienteApi? = null,
        fecha: Calendar? = null,
        modoManual: Boolean = false,
        nombre: String = "Marta Gil",
        token: String = "token-ana",
    ) = runBlocking {
        guardando = true; esError = false
        guardarLlamada(
            existente == null, ApiClient.bearer(token), contexto, modoManual, "entrante", 95,
            nombre, telefono, "Interesado", "los-pinos", "Quiere visitar", fecha != null, fecha,
            "visita", true, setOf(3, 1), existente, { guardando = it }, { mensaje = it }, { esError = it },
        )
    }

    private fun dentroDe(dias: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, dias) }

    @Test fun clienteNuevoConVisitaAgendada() {
        val fecha = dentroDe(1)
        guardar("555-0101", fecha = fecha)
        assertEquals("✓ Cliente agregado al CRM\nEtapa: Interesado\n📅 Visita agendado 🔔", mensaje)
        assertFalse(esError || guardando)
        val cliente = crm.clientes.values.single { it.telefono == "555-0101" }
        assertEquals(3, shadowOf(contexto.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY).size)
        assertEquals("✅ Contacto guardado en la agenda", ShadowToast.getTextOfLatestToast())
        val llamada = crm.llamadas.last()
        assertEquals("555-0101", llamada["telefono"].asString)
        assertEquals("agregado", llamada["resultado"].asString)
        assertEquals(cliente.id, llamada["idCrm"].asInt)
        assertEquals(listOf(3, 1), crm.etiquetas[cliente.id])

        val alarma = alarmManager.scheduledAlarms.single()
        assertEquals(fecha.timeInMillis, alarma.triggerAtMs)
        alarmManager.fireAlarm(alarma)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val aviso = shadowOf(contexto.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("📅 Visita: Marta Gil", aviso.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tel. 555-0101", aviso.extras.getString(Notification.EXTRA_TEXT))

        // El mismo teléfono otra vez no hace nada más.
        val llamadas = crm.llamadas.size
        guardar("555-0101")
        assertEquals("Ya existe ese teléfono", mensaje)
        assertTrue(esError)
        assertFalse(guardando)
        assertEquals(llamadas, crm.llamadas.size)
        assertEquals(1, crm.clientes.values.count { it.telefono == "555-0101" })
    }

    @Test fun clienteExistenteYModoManual() {
        guardar("555-0202", fecha = dentroDe(1), modoManual = true)
        val llamadas = crm.llamadas.size
        val id = crm.clientes.values.single { it.telefono == "555-0202" }.id
        val nuevaFecha = dentroDe(2)
        guardar("555-0202", ClienteApi(id, "Marta Gil"), nuevaFecha, nombre = "Marta Gil Rey")
        assertEquals("✓ Cliente actualizado\nEtapa: Interesado\n📅 Visita agendado 🔔", mensaje)
        assertFalse(esError || guardando)
        assertEquals("Marta Gil Rey", crm.clientes.getValue(id).nombre)
        assertEquals(llamadas + 1, crm.llamadas.size)
        assertEquals("existente_actualizado", crm.llamadas.last()["resultado"].asString)
        // La nueva cita reemplaza la alarma anterior del cliente.
        assertEquals(nuevaFecha.timeInMillis, alarmManager.scheduledAlarms.single().triggerAtMs)
    }

    @Test fun cadaFalloTerminaEnSuMensaje() {
        guardar("555-0303", token = "token-vencido")
        assertTrue(mensaje, mensaje.startsWith("Error: HTTP 401"))
        assertTrue(esError && !guardando)
        guardar("555-0303", nombre = " ")
        assertEquals("Faltan el nombre o el teléfono", mensaje)
        assertTrue(esError && !guardando)
        guardar("555-0303", ClienteApi(999, "Nadie"))
        assertEquals("Error al guardar: Cliente no encontrado", mensaje)
        assertTrue(esError && !guardando)
    }
}
