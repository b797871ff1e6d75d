/*
 * Wraps one Ktor HTTP client that exchanges JSON with a backend whose base URL comes from a system
 * property, with a built-in default. Each public suspend method targets a path under /api/v1, and
 * account routes pass their request through authorized to attach the token. Register, login and
 * device registration check the status code themselves and throw readable exceptions on failure.
 * The other calls decode the body directly.
 */
package com.garnofen.tvallstreamvpn.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.net.Proxy

/**
 * The token and base URL are private vals, so using a different token means building another
 * ApiClient.
 */
class ApiClient(
    private val token: String? = null,
    private val baseUrl: String = System.getProperty("tvallstream.api.url", "https://api.service.example")
) {
    /**
     * Each ApiClient owns its own client, which uses the Android engine.
     */
    private val client = HttpClient(Android) {
        engine {
            // Do not inherit the system proxy.
            proxy = Proxy.NO_PROXY
        }
        install(ContentNegotiation) {
            // ignoreUnknownKeys lets responses carry fields the DTOs lack without failing
            // decoding.
            json(Json { ignoreUnknownKeys = true })
        }
    }

    /**
     * Sent without authorized, so no bearer header is added here.
     */
    suspend fun getServers(): List<ServerDto> =
        client.get("$baseUrl/api/v1/servers").body()

    suspend fun register(email: String, password: String): AuthResponseDto {
        val response: HttpResponse =
            client.post("$baseUrl/api/v1/auth/register") {
                contentType(ContentType.Application.Json)
                setBody(AuthRequestDto(email = email, password = password))
            }
        // The status code is checked in decodeAuthResponse before the body is read as
        // AuthResponseDto.
        return decodeAuthResponse(response)
    }

    suspend fun login(email: String, password: String): AuthResponseDto {
        val response: HttpResponse =
            client.post("$baseUrl/api/v1/auth/login") {
                contentType(ContentType.Application.Json)
                setBody(AuthRequestDto(email = email, password = password))
            }
        return decodeAuthResponse(response)
    }

    suspend fun me(): UserDto =
        client.get("$baseUrl/api/v1/auth/me") { authorized(this) }.body()

    suspend fun registerDevice(request: DeviceRegistrationRequestDto): DeviceRegistrationResponseDto {
        val response: HttpResponse =
            client.post("$baseUrl/api/v1/me/devices/register") {
                authorized(this)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        return decodeDeviceRegistrationResponse(response)
    }

    suspend fun favorites(): List<String> =
        client.get("$baseUrl/api/v1/me/favorites") { authorized(this) }.body()

    /**
     * The response is discarded and its status is not checked.
     */
    suspend fun addFavorite(serverId: String) {
        client.post("$baseUrl/api/v1/me/favorites") {
            authorized(this)
            contentType(ContentType.Application.Json)
            setBody(FavoriteRequestDto(serverId))
        }
    }

    suspend fun history(): List<HistoryItemDto> =
        client.get("$baseUrl/api/v1/me/history") { authorized(this) }.body()

    suspend fun saveHistory(item: HistoryItemDto) {
        client.post("$baseUrl/api/v1/me/history") {
            authorized(this)
            contentType(ContentType.Application.Json)
            setBody(item)
        }
    }

    suspend fun settings(): SettingsDto =
        client.get("$baseUrl/api/v1/me/settings") { authorized(this) }.body()

    suspend fun saveSettings(settings: SettingsDto): SettingsDto =
        client.post("$baseUrl/api/v1/me/settings") {
            authorized(this)
            contentType(ContentType.Application.Json)
            setBody(settings)
        }.body()

    suspend fun submitSupport(subject: String, message: String): SupportResponseDto =
        client.post("$baseUrl/api/v1/me/support") {
            authorized(this)
            contentType(ContentType.Application.Json)
            setBody(SupportRequestDto(subject = subject, message = message))
        }.body()

    /**
     * Sent without authorized, unlike the other account-scoped calls.
     */
    suspend fun notifications(): List<NotificationDto> =
        client.get("$baseUrl/api/v1/notifications").body()

    private fun authorized(requestBuilder: HttpRequestBuilder) {
        // With a null token, no Authorization header is added and the request still goes out.
        token?.let { requestBuilder.header("Authorization", "Bearer $it") }
    }

    private suspend fun decodeAuthResponse(response: HttpResponse): AuthResponseDto {
        if (response.status.value !in 200..299) {
            // If the error body cannot be decoded, runCatching turns the failure into null so the
            // fallback text is used.
            val body = runCatching { response.body<ApiErrorDto>() }.getOrNull()
            // A 400 prefers the server's message, while a 409 always uses the fixed text and
            // ignores the server's. A 500 with message "down" yields "down".
            val readable = when (response.status.value) {
                400 -> body?.message ?: "Please check your email and password."
                409 -> "An account already exists for this email. Please sign in."
                else -> body?.message ?: "Authentication failed."
            }
            // Auth failures surface as IllegalArgumentException, while device failures below use
            // IllegalStateException.
            throw IllegalArgumentException(readable)
        }
        return response.body()
    }

    private suspend fun decodeDeviceRegistrationResponse(
        response: HttpResponse
    ): DeviceRegistrationResponseDto {
        if (response.status.value !in 200..299) {
            val body = runCatching { response.body<ApiErrorDto>() }.getOrNull()
            val readable = when (response.status.value) {
                // A 401 always gets the fixed session text, while a 409 and other codes prefer the
                // server's message when it decodes.
                401 -> "Your session has expired. Please sign in again."
                409 ->
                    body?.message
                        ?: "This account already has an active device. Revoke it from the admin panel first."
                else -> body?.message ?: "Device registration failed."
            }
            throw IllegalStateException(readable)
        }
        return response.body()
    }
}
