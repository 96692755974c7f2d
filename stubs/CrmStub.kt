/*
 * Stand-in for the CRM server, which is not part of this code: a small working replacement that
 * the tests and the start example run in-process on this machine. It serves the endpoints that
 * ApiClient calls, checks the bearer token against the advisors in asesores.json (beside this
 * file), keeps clients, calls and tag sets in memory, logs each request and computes every answer
 * from the request and that state.
 */
package crmstub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class Asesor(val nombre: String, val token: String, val proyectos: List<JsonObject>)

class Cliente(val id: Int, var nombre: String, val telefono: String, var etapa: String?)

class CrmStub(datos: File, puerto: Int = 0) {
    private val gson = Gson()
    private val asesores = gson.fromJson(datos.readText(), Array<Asesor>::class.java).toList()
    val clientes = mutableMapOf<Int, Cliente>()
    val llamadas = mutableListOf<JsonObject>()
    val etiquetas = mutableMapOf<Int, List<Int>>()
    private val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0)
    val url get() = "http://localhost:${servidor.address.port}/"

    init {
        servidor.createContext("/", ::atender)
        servidor.start()
    }

    private fun atender(ex: HttpExchange) {
        val cuerpo = ex.requestBody.readBytes().decodeToString()
        val pedido = if (cuerpo.isBlank()) JsonObject() else JsonParser.parseString(cuerpo).asJsonObject
        val asesor = asesores.find { "Bearer ${it.token}" == ex.requestHeaders.getFirst("Authorization") }
        val (codigo, respuesta) = responder("${ex.requestMethod} ${ex.requestURI.path}", asesor, pedido)
        println("CRM stub: ${ex.requestMethod} ${ex.requestURI.path} ${asesor?.nombre ?: "-"} -> $codigo")
        val bytes = gson.toJson(respuesta).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.texto(campo: String) = get(campo)?.takeUnless { it.isJsonNull }?.asString

    private fun responder(ruta: String, asesor: Asesor?, p: JsonObject): Pair<Int, Map<String, Any?>> {
        if (asesor == null) return 401 to mapOf("ok" to false, "error" to "Token no válido")
        val ok = 200 to mapOf("ok" to true)
        val noEncontrado = 200 to mapOf("ok" to false, "error" to "Cliente no encontrado")
        return when (ruta) {
            "GET /api/asesor/proyectos" -> 200 to mapOf("ok" to true, "proyectos" to asesor.proyectos)
            "POST /api/clientes" -> {
                val nombre = p.texto("nombre")
                val telefono = p.texto("telefono")
                when {
                    nombre.isNullOrBlank() || telefono.isNullOrBlank() ->
                        200 to mapOf("ok" to false, "error" to "Faltan el nombre o el teléfono")
                    clientes.values.any { it.telefono == telefono } ->
                        200 to mapOf("ok" to false, "duplicado" to true, "error" to "Teléfono ya registrado")
                    else -> {
                        val c = Cliente(clientes.size + 1, nombre, telefono, p.texto("etapa"))
                        clientes[c.id] = c
                        200 to mapOf("ok" to true, "cliente" to mapOf("id" to c.id, "nombre" to c.nombre))
                    }
                }
            }
            "POST /api/clientes/etapa" -> clientes[p.get("clienteId")?.asInt]?.let { c ->
                c.etapa = p.texto("etapa")
                p.texto("nombre")?.let { c.nombre = it }
                ok
            } ?: noEncontrado
            "POST /api/llamadas" -> { llamadas += p; ok }
            "POST /api/clientes/etiquetas" -> {
                val id = p.get("idCliente")?.asInt
                if (id !in clientes) noEncontrado
                else { etiquetas[id!!] = p.getAsJsonArray("etiquetas").map { it.asInt }; ok }
            }
            else -> 404 to mapOf("ok" to false, "error" to "No existe $ruta")
        }
    }
}
