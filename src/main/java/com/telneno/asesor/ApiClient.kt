package com.telneno.asesor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

// Cliente del CRM. La dirección del servidor es un ajuste: la propiedad del sistema
// "asesor.crm.url" (por defecto el puerto 8080 de este equipo).
object ApiClient {
    val api: CrmApi by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("asesor.crm.url", "http://localhost:8080/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CrmApi::class.java)
    }

    fun bearer(token: String) = "Bearer $token"
}

interface CrmApi {
    @GET("api/asesor/proyectos")
    suspend fun misProyectosLinks(@Header("Authorization") bearer: String): ProyectosResponse

    @POST("api/clientes")
    suspend fun crearCliente(@Header("Authorization") bearer: String, @Body body: CrearClienteRequest): CrearClienteResponse

    @POST("api/clientes/etapa")
    suspend fun moverEtapaCliente(@Header("Authorization") bearer: String, @Body body: MoverEtapaRequest): RespuestaApi

    @POST("api/llamadas")
    suspend fun registrarLlamada(@Header("Authorization") bearer: String, @Body body: RegistrarLlamadaRequest): RespuestaApi

    @POST("api/clientes/etiquetas")
    suspend fun setEtiquetasCliente(@Header("Authorization") bearer: String, @Body body: SetEtiquetasRequest): RespuestaApi
}

class CrearClienteRequest(
    val nombre: String, val telefono: String, val etapa: String, val proyecto: String,
    val nota: String?, val proximoContacto: String?, val tipoEvento: String?,
)

class MoverEtapaRequest(
    val clienteId: Int, val etapa: String, val nota: String?, val proximoContacto: String?,
    val tipoEvento: String?, val nombre: String?, val proyecto: String,
)

class RegistrarLlamadaRequest(
    val telefono: String, val tipo: String, val duracionSegundos: Int, val fecha: String,
    val resultado: String, val idCrm: Int?, val nota: String?,
)

class SetEtiquetasRequest(val idCliente: Int, val etiquetas: List<Int>)

// Respuestas: todos los campos tienen valor por defecto, así Gson usa el constructor vacío y un
// campo no nulo que falte en el JSON conserva su valor por defecto.
class RespuestaApi(val ok: Boolean = false, val error: String? = null)

class CrearClienteResponse(
    val ok: Boolean = false, val error: String? = null, val duplicado: Boolean = false,
    val cliente: ClienteApi? = null,
)

class ProyectosResponse(
    val ok: Boolean = false, val error: String? = null, val proyectos: List<ProyectoLink> = emptyList(),
)

class ClienteApi(val id: Int = 0, val nombre: String = "")

class ProyectoLink(
    val slug: String = "", val cant_lotes: Int? = null, val publicado: Boolean? = null,
    val landingRel: String? = null, val planoRel: String? = null,
)

class EtiquetaApi(val id: Int = 0, val nombre: String = "")
