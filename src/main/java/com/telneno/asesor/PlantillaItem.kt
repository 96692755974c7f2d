/*
 * Shows one template as a card with its name, a shortened preview of its text and two buttons of
 * equal width. Editing copies the template's fields into form states owned by the caller and sets
 * modo to "editar", so whatever observes those states switches to editing this template. Deleting
 * removes the template by id through PlantillaRepository, then reloads every template into
 * plantillas, so the shown list follows what the repository holds. The card keeps no state of its
 * own.
 */
package com.telneno.asesor

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tarjeta de una plantilla: nombre, vista previa del texto y botones para editarla o eliminarla.
 */
@Composable
internal fun PlantillaItem(
    plantilla: Plantilla,
    context: Context,
    plantillaEnEdicion: MutableState<Plantilla?>,
    nombre: MutableState<String>,
    texto: MutableState<String>,
    rutaImagen: MutableState<String?>,
    rutaVideo: MutableState<String?>,
    modo: MutableState<String>,
    plantillas: MutableState<List<Plantilla>>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = plantilla.nombre, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(4.dp))
        // Texts over 60 characters are cut to their first 60 followed by "...": a 75-character
        // text shows 60 characters plus the dots, while one of exactly 60 is shown whole.
        Text(
            text = if (plantilla.texto.length > 60) plantilla.texto.take(60) + "..." else plantilla.texto,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Each button has weight 1f, so after the 8 dp gap the two split the row's width evenly.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = {
                    plantillaEnEdicion.value = plantilla
                    nombre.value = plantilla.nombre
                    texto.value = plantilla.texto
                    rutaImagen.value = plantilla.rutaImagen
                    rutaVideo.value = plantilla.rutaVideo
                    modo.value = "editar"
                },
                modifier = Modifier.weight(1f)
            ) {
                EditarLabel()
            }
            // The list is read again only after the removal, so the refreshed plantillas no longer
            // holds the deleted id.
            Button(
                onClick = {
                    PlantillaRepository.eliminar(context, plantilla.id)
                    plantillas.value = PlantillaRepository.obtenerTodas(context)
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) {
                EliminarLabel()
            }
        }
    }
}

@Composable
internal fun EditarLabel() = Text("Editar")

@Composable
internal fun EliminarLabel() = Text("Eliminar")
