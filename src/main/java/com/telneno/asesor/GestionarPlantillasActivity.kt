/*
 * Shows a Compose screen for listing, creating, editing and swipe-deleting WhatsApp message
 * templates stored through PlantillaRepository. All screen state lives in remembered MutableState
 * holders, and the string in modo picks which branch renders below the fixed header. Picked images
 * and videos are first copied into app storage by copiarMediaAAlmacenamiento, and only the
 * resulting file path is kept in the form. Each save or delete writes to the repository first and
 * then reloads the whole list from it. GestionarPlantillasActivity hosts the screen, and its back
 * button finishes the activity.
 */
package com.telneno.asesor

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.FileOutputStream

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GestionarPlantillasScreen(onVolver: () -> Unit) {
    val context   = LocalContext.current
    // The list is read from the repository once, when the screen first composes, and remember
    // keeps it across recompositions. It changes only where code assigns lista, which happens
    // after a delete or a save.
    val listaState = remember { mutableStateOf(PlantillaRepository.obtenerTodas(context)) }
    var lista     by listaState
    // "lista" shows the list, while "crear" and "editar" share one form. Since the when has no
    // else branch, any other value leaves only the header on screen.
    val modoState = remember { mutableStateOf("lista") }
    var modo      by modoState
    // These form fields are shared by create and edit mode and keep their values until a button
    // below resets them.
    val nombreState = remember { mutableStateOf("") }
    var nombre    by nombreState
    val textoState = remember { mutableStateOf("") }
    var texto     by textoState
    // Both media fields hold an absolute path to the copied file, not the picker's content Uri,
    // and null means no media is attached.
    val rutaImagenState = remember { mutableStateOf<String?>(null) }
    var rutaImagen   by rutaImagenState
    val rutaVideoState = remember { mutableStateOf<String?>(null) }
    var rutaVideo    by rutaVideoState
    // Saving takes the id from this template when it is set, otherwise 0.
    val plantillaEnEdicionState = remember { mutableStateOf<Plantilla?>(null) }
    var plantillaEnEdicion by plantillaEnEdicionState

    // GetContent hands back null when the picker is cancelled, so the current path stays
    // unchanged. A picked Uri is copied right inside the callback.
    val imagenLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { rutaImagen = copiarMediaAAlmacenamiento(context, it) }
    }
    // The video picker has its own launcher so its result lands in rutaVideo and never in
    // rutaImagen.
    val videoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { rutaVideo = copiarMediaAAlmacenamiento(context, it) }
    }

    // The title row with Volver sits above every mode, so the user can leave from the list or the
    // form.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "📱 Plantillas WhatsApp",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            Button(onClick = onVolver) { Text("Volver") }
        }
        Spacer(Modifier.height(16.dp))

        when (modo) {
            "lista" -> {
                // The empty state is shown instead of the LazyColumn whenever the repository
                // returned no templates.
                if (lista.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text("Sin plantillas aún", fontSize = 16.sp)
                        Spacer(Modifier.height(16.dp))
                        // This button clears the text and media fields, then switches to the
                        // creation form.
                        Button(onClick = {
                            nombre = ""; texto = ""
                            rutaImagen = null; rutaVideo = null
                            modo = "crear"
                        }) { Text("+ Nueva Plantilla") }
                    }
                } else {
                    // weight(1f) lets the list fill the remaining height, which keeps the
                    // full-width button below it visible.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(bottom = 16.dp)
                    ) {
                        // confirmValueChange only accepts EndToStart. Any other target returns
                        // false, so the row snaps back. Rows are keyed by id, so a dismissed
                        // row's state never passes to the row that takes its place.
                        items(lista, key = { it.id }) { p ->
                            val swipeState = rememberSwipeToDismissBoxState(
                                confirmValueChange = {
                                    if (it == SwipeToDismissBoxValue.EndToStart) {
                                        // The delete is persisted before the list is reloaded. The
                                        // new lista no longer contains p.id, so the keyed items
                                        // drop that row on the next composition.
                                        PlantillaRepository.eliminar(context, p.id)
                                        lista = PlantillaRepository.obtenerTodas(context)
                                        true
                                    } else false
                                }
                            )
                            // Only end-to-start swipes are enabled, which matches the single
                            // direction that confirmValueChange accepts.
                            SwipeToDismissBox(
                                state = swipeState,
                                backgroundContent = {
                                    Box(
                                        modifier = Modifier.fillMaxSize()
                                            .background(Color(0xFFD32F2F),
                                                RoundedCornerShape(12.dp))
                                            .padding(end = 16.dp),
                                        contentAlignment = Alignment.CenterEnd
                                    ) {
                                        Text("🗑️",
                                            color = Color.White,
                                            fontSize = 18.sp)
                                    }
                                },
                                enableDismissFromStartToEnd = false,
                                enableDismissFromEndToStart = true
                            ) {
                                // Editing copies every field of p into the form state and keeps p
                                // itself, so saving can reuse its id. The card is opaque, so the
                                // red background shows only while swiping.
                                Card(modifier = Modifier.fillMaxWidth()) {
                                    // PlantillaItem receives the MutableState holders themselves
                                    // rather than their values, so it can write the form fields,
                                    // the mode and the list of this screen directly.
                                    PlantillaItem(
                                        p, context, plantillaEnEdicionState, nombreState,
                                        textoState, rutaImagenState, rutaVideoState, modoState,
                                        listaState
                                    )
                                }
                            }
                        }
                    }
                    // Besides clearing the fields, this also resets plantillaEnEdicion, so the
                    // next Guardar builds a Plantilla with id 0.
                    Button(
                        onClick = {
                            nombre = ""; texto = ""
                            rutaImagen = null; rutaVideo = null
                            plantillaEnEdicion = null
                            modo = "crear"
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("+ Nueva Plantilla") }
                }
            }

            "crear", "editar" -> {
                // The form is a LazyColumn with weight(1f), so a long message text still lets the
                // media and action buttons scroll into view.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    item {
                        OutlinedTextField(
                            value = nombre,
                            onValueChange = { nombre = it },
                            label = { Text("Nombre de la plantilla") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = texto,
                            onValueChange = { texto = it },
                            label = { Text("Texto del mensaje") },
                            minLines = 4,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // File(ruta).name strips the directories and shows only the copied file's
                    // name, such as plantilla_<millis>.jpg.
                    item {
                        // Imagen
                        rutaImagen?.let { ruta ->
                            Text(
                                "📷 ${File(ruta).name}",
                                fontSize = 12.sp
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        Button(
                            onClick = { imagenLauncher.launch("image/*") },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                if (rutaImagen == null) "📷 Agregar imagen"
                                else "🔄 Cambiar imagen"
                            )
                        }
                    }
                    item {
                        // Video
                        rutaVideo?.let { ruta ->
                            Text(
                                "🎥 ${File(ruta).name}",
                                fontSize = 12.sp
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        Button(
                            onClick = { videoLauncher.launch("video/*") },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                if (rutaVideo == null) "🎥 Agregar video"
                                else "🔄 Cambiar video"
                            )
                        }
                    }
                    item {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // A name or text that is empty or only whitespace makes Guardar return
                            // without saving or leaving the form. Otherwise the template is saved
                            // with the edited id or 0, the list is reloaded and the mode returns
                            // to "lista". The form fields are left as they are until a "Nueva
                            // Plantilla" button clears them.
                            Button(
                                onClick = {
                                    if (nombre.isBlank() || texto.isBlank()) return@Button
                                    PlantillaRepository.guardar(context, Plantilla(
                                        id         = plantillaEnEdicion?.id ?: 0,
                                        nombre     = nombre,
                                        texto      = texto,
                                        rutaImagen = rutaImagen,
                                        rutaVideo  = rutaVideo
                                    ))
                                    lista = PlantillaRepository.obtenerTodas(context)
                                    modo  = "lista"
                                },
                                modifier = Modifier.weight(1f)
                            ) { Text("Guardar") }
                            // Cancelar only switches the mode, so nothing is written to the
                            // repository.
                            OutlinedButton(
                                onClick = { modo = "lista" },
                                modifier = Modifier.weight(1f)
                            ) { Text("Cancelar") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Copies the content behind a picker Uri into the app's external files directory and returns the
 * new file's absolute path. The callers store that path in place of the Uri.
 */
fun copiarMediaAAlmacenamiento(context: Context, uri: Uri): String {
    // openInputStream can return null. In that case the use block below is skipped, no bytes are
    // written and the path is still returned.
    val ins      = context.contentResolver.openInputStream(uri)
    // The millisecond timestamp keeps names apart between picks. The extension is whatever follows
    // the last dot of the last path segment: "foto.png" gives plantilla_<millis>.png, a segment
    // without a dot such as "1234" is taken whole as plantilla_<millis>.1234, and a null segment
    // gives plantilla_<millis>.file.
    val nombre   = "plantilla_${System.currentTimeMillis()}." +
            (uri.lastPathSegment?.substringAfterLast(".") ?: "file")
    // getExternalFilesDir(null) is the app-specific external directory, which needs no storage
    // permission.
    val archivo  = File(context.getExternalFilesDir(null), nombre)
    // The nested use calls close both streams even when copyTo throws. Any exception then
    // propagates to the picker callback that called this function.
    ins?.use { entrada -> FileOutputStream(archivo).use { entrada.copyTo(it) } }
    return archivo.absolutePath
}

/**
 * Hosts the screen as the activity's whole content.
 */
class GestionarPlantillasActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MaterialTheme supplies the theme that the Material3 components in the screen read, and
        // Volver ends the activity through finish().
        setContent { MaterialTheme { GestionarPlantillasScreen(onVolver = { finish() }) } }
    }
}
