/*
 * Robolectric UI tests that launch MainActivity against the local API server and drive its Compose
 * UI by visible text. Before each test the API url is set through a system property, the token and
 * disclosure flag are cleared, and VpnStateManager is reset, because stored session data and that
 * singleton outlive single tests. The helpers wait up to ten seconds for text or status, since
 * network and engine work finish on other threads. System VPN consent is simulated by answering
 * the activity result the app asked for.
 */
package com.garnofen.tvallstreamvpn

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garnofen.tvallstreamvpn.data.ApiClient
import com.garnofen.tvallstreamvpn.data.DeviceRegistrationRequestDto
import com.garnofen.tvallstreamvpn.data.HistoryItemDto
import com.garnofen.tvallstreamvpn.data.SessionStore
import com.garnofen.tvallstreamvpn.stubs.ApiServerStandIn
import com.garnofen.tvallstreamvpn.vpn.VpnConnectionStatus
import com.garnofen.tvallstreamvpn.vpn.VpnForegroundService
import com.garnofen.tvallstreamvpn.vpn.VpnStateManager
import com.garnofen.tvallstreamvpn.vpn.WireGuardIdentityStore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Created once for the whole test process, on its first access in reset.
 */
private val server by lazy { ApiServerStandIn() }

/** The app's flows through MainActivity, against the API server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val ui = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(context)
    /**
     * A random email for each test instance keeps registrations from colliding on the shared
     * server.
     */
    private val email = "tv${UUID.randomUUID()}@example.com"

    @Before
    fun reset() {
        System.setProperty("tvallstream.api.url", server.url)
        runBlocking { session.clear(); session.setVpnDisclosureAccepted(false) }
        VpnStateManager.setDisconnected()
    }

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Every test must call launch or signedIn, since the lateinit scenario is read here.
     */
    @After
    fun close() = scenario.close()

    /**
     * Saving the token before the launch makes the app open straight on HomeScreen.
     */
    private fun launch(token: String? = null) {
        token?.let { runBlocking { session.saveToken(it) } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun register() = runBlocking { ApiClient().register(email, "secret").token }

    /**
     * Registers, stores the disclosure choice and launches signed in. The token is returned for
     * direct API checks.
     */
    private fun signedIn(disclosureAccepted: Boolean = false) = register().also {
        runBlocking { session.setVpnDisclosureAccepted(disclosureAccepted) }
        launch(it)
    }

    /**
     * Matches substrings, so callers can pass only the start of a line, such as the status before
     * its changing elapsed time.
     */
    private fun waitFor(text: String) =
        ui.waitUntil(10_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = ui.onNodeWithText(text).performClick()
    private fun type(field: String, text: String) = ui.onNodeWithText(field).performTextReplacement(text)
    private fun waitForStatus(status: VpnConnectionStatus) = ui.waitUntil(10_000) { VpnStateManager.state.value.status == status }
    private fun startedService() = shadowOf(context).nextStartedService?.component?.className

    /** The service that the engine, on its IO thread, starts or stops after it publishes the state. */
    private fun serviceCall(next: () -> Intent?): String? {
        var intent: Intent? = null
        // Polls, because the engine starts or stops the service on another thread after the state
        // changes.
        ui.waitUntil(10_000) { next().also { intent = it } != null }
        return intent?.component?.className
    }

    private fun connectFrankfurt() {
        waitFor("Frankfurt 1")
        // Index 0 is the first server row in catalogue order.
        ui.onAllNodesWithText("Connect")[0].performClick()
    }

    /** The person grants the system's VPN consent that the app asked for. */
    private fun grantVpnConsent() {
        // Waits until the consent intent launched from the Connect handler has been recorded, then
        // answers it.
        ui.waitForIdle()
        scenario.onActivity {
            // Delivers RESULT_OK to the pending request, which runs HomeScreen's launcher callback
            // and connects.
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        }
    }

    @Test
    fun startShowsSignInAndLeavesStateAlone() {
        launch()
        waitFor("Sign in")
        assertNull(startedService())
        assertEquals(VpnConnectionStatus.NOT_CONNECTED, VpnStateManager.state.value.status)
    }

    @Test
    fun startRecoversSavedConnectedSession() {
        VpnStateManager.setConnected(context, mockServers[1])
        VpnStateManager.setDisconnected() // without a context the saved session stays
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!! // and the VPN is still up
        val vpn = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
        // A VPN transport on the active network means recovery at start must restore CONNECTED.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
        signedIn()
        // New York 1 is mockServers[1], so the saved server is used rather than the fallback first
        // entry.
        waitFor("Connected to New York 1, New York for")
        assertEquals(VpnForegroundService::class.java.name, startedService())
    }

    @Test
    fun createAccountRefusesTakenEmailThenOpensHome() {
        register()
        launch()
        type("Email", email)
        type("Password", "secret")
        click("Create account")
        // Reusing the registered email must show the server's own refusal text.
        waitFor("An account already exists for this email. Please sign in.")
        type("Email", "other-$email")
        click("Create account")
        waitFor("Not connected")
        assertNotNull(runBlocking { session.token.first() })
    }

    @Test
    fun signInShowsServerMessageThenOpensHome() {
        register()
        launch()
        click("Sign in")
        // Empty fields are sent unchanged, so the server's validation message is what appears.
        waitFor("Email and password are required.")
        type("Email", email)
        type("Password", "secret")
        click("Sign in")
        waitFor("Not connected")
    }

    @Test
    fun accountShowsEmailAndSignOutKeepsDisclosure() {
        signedIn(disclosureAccepted = true)
        waitFor("Account")
        click("Account")
        waitFor("Signed in as $email")
        click("Sign out")
        waitFor("Create account")
        assertNull(runBlocking { session.token.first() })
        assertTrue(runBlocking { session.vpnDisclosureAccepted.first() })
    }

    @Test
    fun serversShowCatalogAndStarAddsFavourite() {
        val token = register().also { runBlocking { ApiClient(it).addFavorite("jp-tyo-1") } }
        launch(token)
        waitFor("★ Tokyo 1 · Tokyo, Japan")
        waitFor("Frankfurt 1 · Frankfurt, Germany")
        // Tokyo is already starred, so the first remaining star belongs to Frankfurt.
        ui.onAllNodesWithText("☆")[0].performClick()
        waitFor("★ Frankfurt 1")
        // The API is expected to keep favourites in the order they were added.
        assertEquals(listOf("jp-tyo-1", "de-fra-1"), runBlocking { ApiClient(token).favorites() })
    }

    @Test
    fun disclosureDeclineConnectsNothingAndAcceptIsStored() {
        signedIn()
        connectFrankfurt()
        waitFor("About the VPN")
        click("Decline")
        ui.waitForIdle()
        assertEquals(VpnConnectionStatus.NOT_CONNECTED, VpnStateManager.state.value.status)
        // Nothing was stored on Decline, so Connect must open the dialog again.
        ui.onAllNodesWithText("Connect")[0].performClick()
        click("Accept")
        grantVpnConsent()
        waitForStatus(VpnConnectionStatus.CONNECTED)
        assertTrue(runBlocking { session.vpnDisclosureAccepted.first() })
    }

    @Test
    fun connectRegistersDeviceAndStartsNotification() {
        signedIn(disclosureAccepted = true)
        connectFrankfurt()
        grantVpnConsent()
        waitFor("Connected to Frankfurt 1, Frankfurt for")
        assertTrue(ui.onAllNodesWithText("About the VPN").fetchSemanticsNodes().isEmpty())
        assertNotNull(WireGuardIdentityStore(context).loadDeviceConfiguration())
        assertEquals(VpnForegroundService::class.java.name, serviceCall { shadowOf(context).nextStartedService })
    }

    @Test
    fun connectShowsRefusedRegistrationUntilDismissed() {
        val token = signedIn(disclosureAccepted = true)
        // Another device registered on the account first makes the app's own registration fail,
        // and that must land in the error row.
        runBlocking { ApiClient(token).registerDevice(DeviceRegistrationRequestDto(deviceIdentifier = "other-tv", wireguardPublicKey = "key")) }
        connectFrankfurt()
        grantVpnConsent()
        waitFor("Another device is already active on this account.")
        click("Dismiss")
        // Dismiss clears errorMessage, and the status stays NOT_CONNECTED because the connect was
        // skipped.
        ui.waitUntil { ui.onAllNodesWithText("Another device", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(VpnConnectionStatus.NOT_CONNECTED, VpnStateManager.state.value.status)
    }

    @Test
    fun disconnectStopsNotificationAndPostsHistory() {
        val token = signedIn(disclosureAccepted = true)
        connectFrankfurt()
        grantVpnConsent()
        waitFor("Disconnect")
        click("Disconnect")
        waitForStatus(VpnConnectionStatus.NOT_CONNECTED)
        assertEquals(VpnForegroundService::class.java.name, serviceCall { shadowOf(context).nextStoppedService })
        // History is posted after the disconnect in the same call, so this polls until it arrives.
        ui.waitUntil(10_000) { runBlocking { ApiClient(token).history() }.isNotEmpty() }
        val item = runBlocking { ApiClient(token).history() }.single()
        assertEquals("de-fra-1" to "disconnected", item.serverId to item.outcome)
    }

    @Test
    fun historyListsSavedSessions() {
        val token = register()
        runBlocking { ApiClient(token).saveHistory(HistoryItemDto("h1", "us-nyc-1", "2026-12-01T10:00:00Z", "2026-12-01T11:00:00Z", 0, 0, "disconnected")) }
        launch(token)
        waitFor("History")
        click("History")
        waitFor("us-nyc-1 · 2026-12-01T10:00:00Z – 2026-12-01T11:00:00Z · disconnected")
    }

    @Test
    fun notificationsAreListed() {
        signedIn()
        waitFor("Notifications")
        click("Notifications")
        waitFor("Sao Paulo 1 is now online.")
    }

    @Test
    fun settingsAreEditedAndSaved() {
        val token = signedIn()
        waitFor("Settings")
        click("Settings")
        waitFor("Dark theme")
        // Clicking the label flips the whole row, turning dark theme from true to false.
        click("Dark theme")
        type("Language code", "de")
        click("Save")
        waitFor("Saved: auto-select true, notifications true, dark theme false, language de")
        assertEquals("de", runBlocking { ApiClient(token).settings() }.languageCode)
    }

    @Test
    fun supportShowsErrorThenTicket() {
        signedIn()
        waitFor("Support")
        click("Support")
        // Sending empty fields first must show the server's refusal through notice.
        click("Send")
        waitFor("are required")
        type("Subject", "Slow")
        // performTextInput types into the multi-line Message field.
        ui.onNodeWithText("Message").performTextInput("Streams buffer.")
        click("Send")
        waitFor(": open")
    }

    @Test
    fun legalLinkOpensItsPage() {
        launch()
        waitFor("Privacy policy")
        click("Privacy policy")
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to AppLegalLinks.PRIVACY_POLICY, opened.action to opened.dataString)
    }
}
