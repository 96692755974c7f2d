package com.telneno.asesor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File

// A phone-sized screen, so the form's last row is on it.
@Config(qualifiers = "w400dp-h800dp")
@RunWith(RobolectricTestRunner::class)
class PlantillasTest {
    @get:Rule val regla = createAndroidComposeRule<GestionarPlantillasActivity>()

    private fun guardadas() = PlantillaRepository.obtenerTodas(regla.activity)

    private fun llenar(nombre: String, texto: String) {
        regla.onNodeWithText("+ Nueva Plantilla").performClick()
        regla.onNodeWithText("Nombre de la plantilla").performTextInput(nombre)
        regla.onNodeWithText("Texto del mensaje").performTextInput(texto)
    }

    @Test fun creaEditaYConservaLasPlantillas() {
        regla.onNodeWithText("Sin plantillas aún").assertIsDisplayed()
        llenar("Saludo", " ")
        regla.onNodeWithText("Guardar").performClick()
        regla.onNodeWithText("Nombre de la plantilla").assertIsDisplayed()
        assertTrue(guardadas().isEmpty())

        regla.onNodeWithText("Texto del mensaje").performTextReplacement("Hola")
        regla.onNodeWithText("Guardar").performClick()
        val id = guardadas().single().id
        regla.onNodeWithText("Editar").performClick()
        regla.onNodeWithText("Texto del mensaje").performTextReplacement("Hola de nuevo")
        regla.onNodeWithText("Guardar").performClick()
        assertEquals(listOf(Plantilla(id, "Saludo", "Hola de nuevo")), guardadas())

        regla.onNodeWithText("+ Nueva Plantilla").performClick()
        regla.onNodeWithText("Cancelar").performClick()
        regla.activityRule.scenario.recreate()
        regla.onNodeWithText("Hola de nuevo").assertIsDisplayed()
        regla.onNodeWithText("Volver").performClick()
        assertTrue(regla.activity.isFinishing)
    }

    @Test fun eliminaPorDeslizamientoYPorBoton() {
        for (n in listOf("Uno", "Dos", "Tres")) {
            llenar(n, "texto $n")
            regla.onNodeWithText("Guardar").performClick()
        }
        regla.onNodeWithText("Uno").onParent().performTouchInput { swipeLeft() }
        regla.waitForIdle()
        // La fila que ocupa el lugar de la eliminada se ve y responde.
        regla.onNodeWithText("Dos").assertIsDisplayed()
        regla.onAllNodesWithText("Eliminar")[0].performClick()
        assertEquals(listOf("Tres"), guardadas().map { it.nombre })
        regla.onNodeWithText("Editar").performClick()
        regla.onNodeWithText("Nombre de la plantilla").assertIsDisplayed()
    }

    @Test fun adjuntaUnaImagenDelSelector() {
        val foto = Uri.parse("content://media/external/images/media/IMG_01.jpg")
        var cerrado = false
        val datos = object : ByteArrayInputStream("jpeg".toByteArray()) { override fun close() { cerrado = true } }
        shadowOf(regla.activity.contentResolver).registerInputStream(foto, datos)
        llenar("Foto", "Mire el lote")
        regla.onNodeWithText("📷 Agregar imagen").performClick()
        val selector = shadowOf(regla.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, selector.intent.action)
        shadowOf(regla.activity).receiveResult(selector.intent, Activity.RESULT_OK, Intent().setData(foto))
        regla.onNodeWithText("🔄 Cambiar imagen").assertIsDisplayed()
        regla.onNodeWithText("Guardar").performClick()

        val copia = File(guardadas().single().rutaImagen!!)
        assertEquals(regla.activity.getExternalFilesDir(null), copia.parentFile)
        assertEquals("jpeg", copia.readText())
        assertTrue(cerrado)
        regla.onNodeWithText("Editar").performClick()
        regla.onNodeWithText("📷 ${copia.name}").assertIsDisplayed()
    }
}
