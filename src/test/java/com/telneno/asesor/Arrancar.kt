package com.telneno.asesor

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Start example, not a test (surefire's default run leaves it out): does the phone's part under
 * Robolectric. With the CRM stub running and an advisor's session stored, it opens the screen
 * named by -Dpantalla (plantillas or lotizador), waits until it settles and prints what it shows.
 *   mvn -q test -Dtest=Arrancar -Dpantalla=lotizador
 */
@RunWith(RobolectricTestRunner::class)
class Arrancar {
    @get:Rule val regla = createEmptyComposeRule()

    @Test fun arrancar() {
        Entorno.iniciarSesion("token-ana")
        val actividad = when (System.getProperty("pantalla")) {
            "lotizador" -> LotizadorActivity::class.java
            "plantillas" -> GestionarPlantillasActivity::class.java
            else -> error("-Dpantalla=plantillas o -Dpantalla=lotizador")
        }
        ActivityScenario.launch(actividad).use {
            val cargando = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
            regla.waitUntil(10_000) { regla.onAllNodes(cargando).fetchSemanticsNodes().isEmpty() }
            println(regla.onRoot().printToString(Int.MAX_VALUE))
        }
    }
}
