// Stand-in for the product's API server, which can't be had here: a small working server on
// 127.0.0.1 answering each route as ApiClient calls it, with all its state in memory. The server
// catalog and the notifications come from api_catalog.json beside this file.
package com.garnofen.tvallstreamvpn.stubs

import com.garnofen.tvallstreamvpn.data.ApiErrorDto
import com.garnofen.tvallstreamvpn.data.AuthRequestDto
import com.garnofen.tvallstreamvpn.data.AuthResponseDto
import com.garnofen.tvallstreamvpn.data.DeviceRegistrationRequestDto
import com.garnofen.tvallstreamvpn.data.DeviceRegistrationResponseDto
import com.garnofen.tvallstreamvpn.data.FavoriteRequestDto
import com.garnofen.tvallstreamvpn.data.HistoryItemDto
import com.garnofen.tvallstreamvpn.data.NotificationDto
import com.garnofen.tvallstreamvpn.data.ServerDto
import com.garnofen.tvallstreamvpn.data.SettingsDto
import com.garnofen.tvallstreamvpn.data.SupportRequestDto
import com.garnofen.tvallstreamvpn.data.SupportResponseDto
import com.garnofen.tvallstreamvpn.data.UserDto
import com.wireguard.crypto.KeyPair
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytesWriter
import io.ktor.utils.io.writeStringUtf8
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ApiServerStandIn {
    @Serializable
    private class Catalog(val servers: List<ServerDto>, val notifications: List<NotificationDto>)

    private class Account(val user: UserDto, val password: String) {
        var deviceIdentifier: String? = null
        val favorites = mutableListOf<String>()
        val history = mutableListOf<HistoryItemDto>()
        var settings = SettingsDto()
    }

    private val catalog = Json.decodeFromString<Catalog>(
        javaClass.classLoader!!.getResource("api_catalog.json")!!.readText()
    )
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val devices = mutableMapOf<String, DeviceRegistrationResponseDto>()
    private val serverPublicKey = KeyPair().publicKey.toBase64()

    private val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        install(ContentNegotiation) { json() }
        routing {
            post("/api/v1/auth/register") {
                val request = call.receive<AuthRequestDto>()
                when {
                    "@" !in request.email || request.password.isEmpty() ->
                        call.refuse(HttpStatusCode.BadRequest, "Enter a valid email and a password.")
                    request.email in accounts ->
                        call.refuse(HttpStatusCode.Conflict, "Email already registered.")
                    else -> {
                        val account = Account(UserDto(UUID.randomUUID().toString(), request.email), request.password)
                        accounts[request.email] = account
                        call.respond(signIn(account))
                    }
                }
            }
            post("/api/v1/auth/login") {
                val request = call.receive<AuthRequestDto>()
                val account = accounts[request.email]
                when {
                    request.email.isBlank() || request.password.isEmpty() ->
                        call.refuse(HttpStatusCode.BadRequest, "Email and password are required.")
                    account == null || account.password != request.password ->
                        call.refuse(HttpStatusCode.Unauthorized, "Wrong email or password.")
                    else -> call.respond(signIn(account))
                }
            }
            get("/api/v1/auth/me") { call.account()?.let { call.respond(it.user) } }
            post("/api/v1/me/devices/register") {
                val account = call.account() ?: return@post
                val request = call.receive<DeviceRegistrationRequestDto>()
                val active = account.deviceIdentifier
                if (active != null && active != request.deviceIdentifier) {
                    return@post call.refuse(HttpStatusCode.Conflict, "Another device is already active on this account.")
                }
                account.deviceIdentifier = request.deviceIdentifier
                call.respond(devices.getOrPut(request.deviceIdentifier) {
                    val n = devices.size + 2
                    DeviceRegistrationResponseDto(
                        deviceId = UUID.randomUUID().toString(),
                        status = "active",
                        address = "10.66.${n / 250}.${n % 250}/32",
                        endpoint = "vpn.service.example:51820",
                        serverPublicKey = serverPublicKey,
                        dnsServers = listOf("10.66.0.1"),
                    )
                })
            }
            get("/api/v1/me/favorites") { call.account()?.let { call.respond(it.favorites) } }
            post("/api/v1/me/favorites") {
                val account = call.account() ?: return@post
                val serverId = call.receive<FavoriteRequestDto>().serverId
                if (catalog.servers.none { it.id == serverId }) {
                    return@post call.refuse(HttpStatusCode.NotFound, "No such server.")
                }
                if (serverId !in account.favorites) account.favorites += serverId
                call.respond(account.favorites)
            }
            get("/api/v1/me/history") { call.account()?.let { call.respond(it.history) } }
            post("/api/v1/me/history") {
                val account = call.account() ?: return@post
                account.history += call.receive<HistoryItemDto>()
                call.respond(account.history)
            }
            get("/api/v1/me/settings") { call.account()?.let { call.respond(it.settings) } }
            post("/api/v1/me/settings") {
                val account = call.account() ?: return@post
                account.settings = call.receive<SettingsDto>()
                call.respond(account.settings)
            }
            post("/api/v1/me/support") {
                call.account() ?: return@post
                val request = call.receive<SupportRequestDto>()
                if (request.subject.isBlank() || request.message.isBlank()) {
                    return@post call.refuse(HttpStatusCode.BadRequest, "Subject and message are required.")
                }
                call.respond(SupportResponseDto(id = UUID.randomUUID().toString(), status = "open"))
            }
            get("/api/v1/servers") { call.respond(catalog.servers) }
            get("/api/v1/notifications") { call.respond(catalog.notifications) }
        }
    }.start()

    /** The address ApiClient takes as its base URL. */
    val url = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }

    fun stop() = server.stop(0, 0)

    private fun signIn(account: Account): AuthResponseDto {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return AuthResponseDto(token = token, user = account.user)
    }

    /** The account of the request's Bearer token; answers 401 and gives null without one. */
    private suspend fun ApplicationCall.account(): Account? {
        val account = request.headers["Authorization"]?.removePrefix("Bearer ")?.let { tokens[it] }
        if (account == null) refuse(HttpStatusCode.Unauthorized, "Sign in first.")
        return account
    }

    /**
     * A 401 goes out chunked: under Robolectric the JVM's HttpURLConnection stands in for the
     * device's, and it drops the body of a 401 to a streamed POST; without a length to check,
     * ApiClient then reads an empty body and uses its fixed texts.
     */
    private suspend fun ApplicationCall.refuse(status: HttpStatusCode, message: String) {
        val body = ApiErrorDto(code = status.value.toString(), message = message)
        if (status != HttpStatusCode.Unauthorized) return respond(status, body)
        respondBytesWriter(ContentType.Application.Json, status) { writeStringUtf8(Json.encodeToString(body)) }
    }
}
