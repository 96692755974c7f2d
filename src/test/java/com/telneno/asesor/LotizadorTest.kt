package com.telneno.asesor

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LotizadorTest {
    @get:Rule val regla = createAndroidComposeRule<LotizadorActivity>()

    private fun abrirCon(token: String, esperado: String) {
        Entorno.iniciarSesion(token)
        regla.activityRule.scenario.recreate()
        regla.waitUntil(10_000) { regla.onAllNodesWithText(esperado).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun abierto(boton: String, fila: Int): String? {
        regla.onAllNodesWithText(boton)[fila].performClick()
        val intent = shadowOf(regla.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString
    }

    @Test fun listaLosProyectosYAbreSusEnlaces() {
        regla.onNodeWithText("Error: Sin sesión iniciada").assertExists()
        abrirCon("token-ana", "los-pinos")
        regla.onNodeWithText("24 lotes · Publicado").assertExists()
        regla.onNodeWithText("valle-sur").assertExists()
        regla.onNodeWithText("0 lotes · No publicado").assertExists()
        assertEquals("https://lotes-app.example/p/los-pinos", abierto("Ver landing", 0))
        assertEquals("https://planos.example/los-pinos", abierto("Ver plano azteca.AI", 0))
        assertEquals("https://valle-sur.example/", abierto("Ver landing", 1))
        assertEquals("https://lotes-app.example/plano/valle-sur", abierto("Ver plano azteca.AI", 1))
    }

    @Test fun muestraElErrorYElMensajeVacio() {
        abrirCon("token-vencido", "Error: HTTP 401 Unauthorized")
        abrirCon("token-luis", "No tienes proyectos asignados.")
    }
}
