/*
 * Tests ApiClient against the HTTP server that ApiServerStandIn starts. They check which exception
 * type and message each refusal is turned into, and that only clients built with a token are
 * authorized. Each instance uses a random email, so registrations do not collide.
 */
package com.garnofen.tvallstreamvpn

import com.garnofen.tvallstreamvpn.data.ApiClient
import com.garnofen.tvallstreamvpn.data.DeviceRegistrationRequestDto
import com.garnofen.tvallstreamvpn.stubs.ApiServerStandIn
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** ApiClient's decoding of refusals and its use of the token, against the API server's stand-in. */
class ApiClientTest {
    private val url = ApiServerStandIn().url
    private val email = "api${UUID.randomUUID()}@example.com"

    /**
     * The second argument points the client at the local server's url.
     */
    private fun api(token: String? = null) = ApiClient(token, url)
    /**
     * Runs the suspend call under runBlocking, asserts that it throws the given type, and returns
     * the message for comparison.
     */
    private fun <T : Throwable> refusal(type: Class<T>, call: suspend () -> Unit) =
        assertThrows(type) { runBlocking { call() } }.message

    @Test
    fun authRefusalOfAnotherStatusIsIllegalArgument() {
        runBlocking { api().register(email, "secret") }
        // A wrong password for an existing account must come out as IllegalArgumentException with
        // the generic text.
        assertEquals("Authentication failed.", refusal(IllegalArgumentException::class.java) { api().login(email, "wrong") })
    }

    @Test
    fun deviceRefusalWithoutSessionIsIllegalStateWithFixedText() {
        val request = DeviceRegistrationRequestDto(deviceIdentifier = "tv-1", wireguardPublicKey = "key")
        assertEquals("Your session has expired. Please sign in again.",
            refusal(IllegalStateException::class.java) { api().registerDevice(request) })
    }

    @Test
    fun onlyAuthorizedCallsCarryTheToken() {
        val token = runBlocking { api().register(email, "secret").token }
        assertEquals(email, runBlocking { api(token).me().email })
        refusal(Exception::class.java) { api().me() }
        // The server catalogue and notifications load without a token, and the server returns 4
        // and 2 entries.
        assertEquals(4 to 2, runBlocking { api().getServers().size to api().notifications().size })
    }
}
