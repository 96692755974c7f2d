/*
 * Compose screen that loads the signed-in user's project links once and shows them as cards, each
 * able to open its landing or its plan in an outside viewer. The three remembered states are
 * created in LotizadorScreen and passed to cargar, which writes them from a coroutine. Each write
 * triggers a recomposition that picks the branch to show. cargar sets loading on and clears the
 * error first, and turns loading off on every path it leaves by, so the spinner never stays up
 * after a load ends.
 */
package com.telneno.asesor

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lotizador: mis proyectos (landing) y planos
@Composable
fun LotizadorScreen() {
    val context = LocalContext.current
    // Remembered so the list survives recomposition; it is replaced whole by cargar, never edited
    // in place.
    val proyectos = remember { mutableStateOf<List<ProyectoLink>>(emptyList()) }
    // Starts true so the spinner shows in the first frame, before the effect has begun the
    // request.
    val cargando = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // The key Unit never changes, so the load runs once when the screen enters composition, not on
    // each recomposition; leaving composition cancels it.
    LaunchedEffect(Unit) {
        cargar(context, cargando, error, proyectos)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(24.dp))
        Text("🗺 Lotizador", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Tus proyectos: landing y plano", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))

        // Branch order matters: loading wins over error, and error wins over the list, so a failed
        // load hides any projects kept from before.
        when {
            cargando.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            error.value != null -> Text("Error: ${error.value}")
            proyectos.value.isEmpty() -> Text("No tienes proyectos asignados.")
            else -> {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(proyectos.value) { p ->
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant
                            )
                        ) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                Text(p.slug, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                // A null lot count shows as 0, and a null publicado counts as not
                                // published; e.g. cant_lotes 12 with publicado true gives "12
                                // lotes · Publicado".
                                Text("${p.cant_lotes ?: 0} lotes · ${if (p.publicado == true) "Publicado" else "No publicado"}",
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Spacer(Modifier.height(8.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Disabled when the link is null; the let inside repeats that
                                    // check, so a click never passes null to abrir.
                                    Button(onClick = {
                                        p.landingRel?.let { abrir(context, it) }
                                    }, enabled = p.landingRel != null) { Text("Ver landing") }
                                    OutlinedButton(onClick = {
                                        p.planoRel?.let { abrir(context, it) }
                                    }, enabled = p.planoRel != null) { Text("Ver plano azteca.AI") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Writes its results only through the three states it is given, and reads the stored token before
 * any network call.
 */
private suspend fun cargar(context: Context, cargando: MutableState<Boolean>, error: MutableState<String?>, proyectos: MutableState<List<ProyectoLink>>) {
    cargando.value = true
    error.value = null
    val token = TokenStorage.obtenerToken(context)
    // Without a token no request is made; loading must also be cleared here, or the spinner would
    // never go away.
    if (token == null) { error.value = "Sin sesión iniciada"; cargando.value = false; return }
    try {
        val r = ApiClient.api.misProyectosLinks(ApiClient.bearer(token))
        // When ok is false the old list is kept, and the server's error text is used, or "Error"
        // if it sent none.
        if (r.ok) proyectos.value = r.proyectos
        else error.value = r.error ?: "Error"
    } catch (e: Exception) { error.value = e.message ?: e.javaClass.simpleName }
    // Reached after success, server error and caught exception alike.
    cargando.value = false
}

// Rutas relativas se resuelven contra el sitio web; URLs absolutas se abren tal cual
private fun abrir(context: Context, rel: String) {
    // The "http" prefix test also matches https; any other value is joined to the fixed site base
    // after a slash.
    val url = if (rel.startsWith("http")) rel else "https://lotes-app.example/$rel"
    // ACTION_VIEW lets the system choose which installed app opens the link.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
