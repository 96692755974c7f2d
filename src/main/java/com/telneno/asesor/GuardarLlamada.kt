/*
 * Saves the result of a call in fixed order: it creates or updates the client in the CRM, saves
 * the contact on the phone, logs the call unless in manual mode, sends the chosen labels, and
 * schedules a local alarm for the booked event. A duplicate phone or a failed CRM save sets an
 * error message and returns early, so none of the later steps run. Any exception becomes an error
 * message. Results reach the caller only through the three setter callbacks.
 */
package com.telneno.asesor

import android.content.Context
import android.widget.Toast
import java.util.Calendar

internal suspend fun guardarLlamada(
    esNuevo: Boolean,
    bearer: String,
    contexto: Context,
    modoManual: Boolean,
    direccion: String,
    duracion: Int,
    // estado de la UI
    nombre: String,
    telefono: String,
    etapa: String,
    proyecto: String,
    nota: String,
    agendarAbierto: Boolean,
    fechaEvento: Calendar?,
    tipoEvento: String,
    alarmaActiva: Boolean,
    etiquetasSeleccionadas: Set<Int>,
    clienteExistente: ClienteApi?,
    setGuardando: (Boolean) -> Unit,
    setMensajeFinal: (String) -> Unit,
    setEsError: (Boolean) -> Unit,
) {
    try {
        // ----- Datos del agendamiento (si lo había abierto) -----
        val proximoContactoStr = if (agendarAbierto) fechaEvento?.let { formatearFechaApi(it) } else null
        val tipoEventoStr = if (agendarAbierto) tipoEvento else null

        // ----- Guardar en el CRM -----
        var idCrmFinal: Int? = null
        // These are set by whichever CRM branch succeeds, and the call log, labels and alarm all
        // reuse them.
        var nombreCrmFinal: String? = null

        if (esNuevo) {
            val resp = ApiClient.api.crearCliente(
                bearer,
                CrearClienteRequest(
                    nombre = nombre.trim(),
                    telefono = telefono,
                    etapa = etapa,
                    proyecto = proyecto,
                    nota = nota.ifBlank { null },
                    proximoContacto = proximoContactoStr,
                    tipoEvento = tipoEventoStr,
                ),
            )
            // The duplicate flag is checked before ok, so a duplicate always stops the save.
            if (resp.duplicado) {
                setMensajeFinal("Ya existe ese teléfono")
                setEsError(true)
                return
            }
            if (resp.ok && resp.cliente != null) {
                idCrmFinal = resp.cliente.id
                nombreCrmFinal = resp.cliente.nombre
                // Se guarda el contacto en la agenda del teléfono.
                val guardado = ContactsHelper.guardarContacto(
                    contexto, nombre.trim(), telefono,
                )
                // If the contact was not saved, the toast shows the helper's last recorded error,
                // or a generic hint when there is none.
                Toast.makeText(
                    contexto,
                    if (guardado) "✅ Contacto guardado en la agenda"
                    else "⚠️ No se guardó: ${ContactsHelper.ultimoError ?: "permiso/cuenta"}",
                    Toast.LENGTH_LONG,
                ).show()
            } else {
                setMensajeFinal(resp.error ?: "Error al crear")
                setEsError(true)
                return
            }
        } else {
            // The update path needs an existing client. If it is null, the NullPointerException is
            // caught below and shown as an error.
            val idExistente = clienteExistente!!.id
            val resp = ApiClient.api.moverEtapaCliente(
                bearer,
                MoverEtapaRequest(
                    clienteId = idExistente,
                    etapa = etapa,
                    nota = nota.ifBlank { null },
                    proximoContacto = proximoContactoStr,
                    tipoEvento = tipoEventoStr,
                    nombre = nombre.trim().ifBlank { null },
                    proyecto = proyecto,
                ),
            )
            if (resp.ok) {
                idCrmFinal = clienteExistente.id
                // A blank name falls back to the stored name. The request above sends null
                // instead, and this value is not trimmed.
                nombreCrmFinal = nombre.ifBlank { clienteExistente.nombre }
                // También se guarda el contacto en el teléfono.
                ContactsHelper.guardarContacto(
                    contexto,
                    nombre.ifBlank { clienteExistente.nombre },
                    telefono,
                )
            } else {
                // The server error is prefixed when present, otherwise a generic text is shown.
                setMensajeFinal(resp.error?.let { "Error al guardar: $it" } ?: "Error al guardar")
                setEsError(true)
                return
            }
        }

        // ----- Registrar la llamada en el historial (se omite en modo
        // manual). -----
        if (!modoManual) {
            // The response is not checked. An exception here reaches the outer catch after the CRM
            // has already been saved.
            ApiClient.api.registrarLlamada(
                bearer,
                RegistrarLlamadaRequest(
                    telefono = telefono,
                    tipo = direccion,
                    duracionSegundos = duracion,
                    fecha = ahoraStr(),
                    resultado = if (esNuevo) "agregado" else "existente_actualizado",
                    idCrm = idCrmFinal,
                    nota = nota.ifBlank { null },
                ),
            )
        }

        // ----- Etiquetas (se envía el conjunto final) -----
        idCrmFinal?.let { idCliente ->
            try {
                // The whole selected set is sent, even when it is empty. Failures are swallowed,
                // so a label error never turns the save into an error.
                ApiClient.api.setEtiquetasCliente(
                    bearer,
                    SetEtiquetasRequest(
                        idCliente = idCliente,
                        etiquetas = etiquetasSeleccionadas.toList(),
                    ),
                )
            } catch (_: Exception) {
                // un fallo aquí no interrumpe el guardado
            }
        }

        // ----- Alarma local para el evento agendado -----
        if (agendarAbierto && fechaEvento != null && alarmaActiva && idCrmFinal != null) {
            // The alarm is set only when a date was booked, the alarm is enabled and a CRM id
            // exists.
            programarAlarmaParaCliente(
                contexto = contexto,
                idCliente = idCrmFinal,
                nombre = nombreCrmFinal,
                telefono = telefono,
                tipoEvento = tipoEvento,
                momentoEpochMillis = fechaEvento.timeInMillis,
            )
        }

        setMensajeFinal(
            buildString {
                append(if (esNuevo) "✓ Cliente agregado al CRM" else "✓ Cliente actualizado")
                append("\nEtapa: $etapa")
                if (agendarAbierto && fechaEvento != null) {
                    // Example: a new client with a visit and the alarm on gives "✓ Cliente
                    // agregado al CRM", then "Etapa: …", then "📅 Visita agendado 🔔". Any other
                    // event type is shown as Contacto.
                    append("\n${if (tipoEvento == "visita") "📅 Visita" else "📞 Contacto"} agendado")
                    if (alarmaActiva) append(" 🔔")
                }
            }
        )
    } catch (e: Exception) {
        // If the exception has no message, its class name is shown instead.
        setMensajeFinal("Error: ${e.message ?: e.javaClass.simpleName}")
        setEsError(true)
    } finally {
        // This runs on every exit, including the early returns.
        setGuardando(false)
    }
}
