/*
 * Draws the app's whole Compose UI: a header, then a sign-in form while SessionStore's token flow
 * emits null, or HomeScreen once a token is stored. Signing in or registering saves the returned
 * token, which recomposes into HomeScreen, and signing out clears it again. HomeScreen reads VPN
 * status from VpnStateManager's shared state flow and connects in a fixed order: the disclosure
 * dialog unless it was accepted, then the system VPN consent when VpnService.prepare asks for it,
 * then device registration when no configuration is stored, and finally
 * WireGuardVpnEngine.connect. Each section loads its data through Loaded and shows any failure as
 * text instead of throwing.
 */
package com.garnofen.tvallstreamvpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.SystemClock
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garnofen.tvallstreamvpn.data.ApiClient
import com.garnofen.tvallstreamvpn.data.AuthResponseDto
import com.garnofen.tvallstreamvpn.data.DeviceRegistrationRequestDto
import com.garnofen.tvallstreamvpn.data.HistoryItemDto
import com.garnofen.tvallstreamvpn.data.ServerDto
import com.garnofen.tvallstreamvpn.data.SessionStore
import com.garnofen.tvallstreamvpn.data.SettingsDto
import com.garnofen.tvallstreamvpn.data.SupportResponseDto
import com.garnofen.tvallstreamvpn.ui.theme.TvallstreamTheme
import com.garnofen.tvallstreamvpn.vpn.VpnConnectionStatus
import com.garnofen.tvallstreamvpn.vpn.VpnStateManager
import com.garnofen.tvallstreamvpn.vpn.WireGuardIdentityStore
import com.garnofen.tvallstreamvpn.vpn.WireGuardVpnEngine
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * These labels are also the keys that HomeScreen's when matches, so renaming one here needs the
 * same change there. The first label is the section shown after sign-in.
 */
private val SECTIONS = listOf("Servers", "History", "Notifications", "Settings", "Support", "Account")

/**
 * The whole app: sign-in while no token is stored, else the VPN status and its sections.
 */
@Composable
fun TVAllStreamVPNApp() {
    val context = LocalContext.current
    val sessionStore = remember { SessionStore(context) }
    // The flow starts at null, so the sign-in form can show for the first frame until the stored
    // token has been read.
    val token by sessionStore.token.collectAsState(initial = null)
    TvallstreamTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.padding(32.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(R.drawable.tvallstream_logo), null, Modifier.size(48.dp))
                    Text(stringResource(R.string.app_name), Modifier.padding(start = 12.dp), style = MaterialTheme.typography.headlineMedium)
                }
                // Binding token to current gives HomeScreen a non-null String. Saving a token
                // recomposes into HomeScreen, and clearing it returns here to the form.
                when (val current = token) {
                    null -> SignInScreen(sessionStore)
                    else -> HomeScreen(current, sessionStore)
                }
            }
        }
    }
}

/**
 * Both buttons share one submit lambda, passing ApiClient::login or ApiClient::register. On
 * success the token is saved, which swaps in HomeScreen through the token flow. On failure the
 * exception's message shows below the buttons.
 */
@Composable
private fun SignInScreen(sessionStore: SessionStore) {
    val scope = rememberCoroutineScope()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Plain remember, so the error is lost on a configuration change, while email and password
    // survive through rememberSaveable.
    var error by remember { mutableStateOf<String?>(null) }
    // submit takes a suspend extension on ApiClient so that login and register, which share the
    // (email, password) shape, can be passed as member references.
    val submit = { request: suspend ApiClient.(String, String) -> AuthResponseDto ->
        scope.launch {
            error = null
            // A new ApiClient without a token is built for each attempt. Any thrown exception,
            // including a network failure, becomes the message, and a null message shows nothing.
            runCatching { ApiClient().request(email, password) }
                .onSuccess { sessionStore.saveToken(it.token) }
                .onFailure { error = it.message }
        }
    }
    OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true)
    OutlinedTextField(
        password, { password = it }, label = { Text("Password") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation()
    )
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button({ submit(ApiClient::login) }) { Text("Sign in") }
        OutlinedButton({ submit(ApiClient::register) }) { Text("Create account") }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    LegalLinks()
}

/**
 * The signed-in screen shows the VPN status with a Disconnect button, the section row, the chosen
 * section and the disclosure dialog. Network calls run through call or Loaded, so failures become
 * text. Connection errors go into VpnStateManager's errorMessage instead.
 */
@Composable
private fun HomeScreen(token: String, sessionStore: SessionStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on token, so a new token builds a new client. The engine and identity store have no
    // key and live as long as this composable.
    val api = remember(token) { ApiClient(token) }
    val engine = remember { WireGuardVpnEngine(context) }
    val identityStore = remember { WireGuardIdentityStore(context) }
    // A shared StateFlow, so the status line follows changes made by the engine or by recovery
    // anywhere in the app.
    val state by VpnStateManager.state.collectAsState()
    // This is false until the stored flag has been read, so a very early Connect tap still opens
    // the disclosure dialog.
    val disclosureAccepted by sessionStore.vpnDisclosureAccepted.collectAsState(initial = false)
    var section by rememberSaveable { mutableStateOf(SECTIONS.first()) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Holds the server waiting on the disclosure dialog. consentFor holds the server waiting on
    // the system consent result. Null means that step is not pending.
    var disclosureFor by remember { mutableStateOf<ServerDto?>(null) }
    var consentFor by remember { mutableStateOf<ServerDto?>(null) }
    // Used only to fill serverId in the history item posted on Disconnect. It is never reset, so
    // it keeps the last server a connect was started for.
    var connectedServerId by rememberSaveable { mutableStateOf<String?>(null) }

    // Runs a network call and shows its failure's message instead of crashing.
    val call = { block: suspend () -> Unit ->
        scope.launch {
            // Clearing first removes the previous failure while the new call runs. A failure
            // without a message shows the generic text.
            notice = null
            runCatching { block() }.onFailure { notice = it.message ?: "Request failed" }
        }
    }
    // Registers this device with the API only when no device configuration is stored, then starts
    // the tunnel. A refused registration goes to VpnStateManager.setError and skips the connect,
    // so it shows in the error row with Dismiss rather than in notice.
    val connect = { server: ServerDto ->
        scope.launch {
            if (identityStore.loadDeviceConfiguration() == null) {
                val request = DeviceRegistrationRequestDto(
                    deviceIdentifier = identityStore.getOrCreateDeviceIdentifier(),
                    wireguardPublicKey = engine.devicePublicKey()
                )
                // return@launch leaves the coroutine, so neither connectedServerId nor the engine
                // is touched after a refused registration.
                val registered = runCatching { api.registerDevice(request) }.getOrElse {
                    VpnStateManager.setError(it.message ?: "Device registration failed")
                    return@launch
                }
                identityStore.saveDeviceConfiguration(registered)
            }
            connectedServerId = server.id
            // The engine takes the app's VpnServer model, so the DTO is mapped here with latency
            // fixed at 0.
            engine.connect(VpnServer(server.name, server.countryName, server.city, latency = 0))
        }
    }
    // Only RESULT_OK connects the server stored in consentFor. consentFor is cleared either way,
    // so a cancelled consent leaves nothing pending.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        consentFor?.takeIf { result.resultCode == Activity.RESULT_OK }?.let { connect(it) }
        consentFor = null
    }
    // After the disclosure, the system's VPN consent, when it still has to be given.
    val afterDisclosure = { server: ServerDto ->
        val intent = VpnService.prepare(context)
        if (intent == null) connect(server) else {
            // This must be set before launch, because the result callback reads it to know which
            // server to connect.
            consentFor = server
            consent.launch(intent)
        }
    }

    // In CONNECTED the elapsed time comes from connectedAtElapsedRealtime: a start 125000 ms ago
    // gives 125 s, shown as 02:05. A missing start time counts from 0, the whole uptime. The text
    // changes only on recomposition, not every second.
    Text(
        when (state.status) {
            VpnConnectionStatus.NOT_CONNECTED -> "Not connected"
            VpnConnectionStatus.CONNECTING -> "Connecting…"
            VpnConnectionStatus.CONNECTED -> "Connected to ${state.connectedServer?.name}, ${state.connectedServer?.city} for " +
                DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - (state.connectedAtElapsedRealtime ?: 0L)) / 1000)
            VpnConnectionStatus.RECONNECTING -> "Reconnecting…"
            VpnConnectionStatus.DISCONNECTING -> "Disconnecting…"
        },
        style = MaterialTheme.typography.titleLarge
    )
    // errorMessage stays in the shared state until Dismiss calls clearError, so it survives
    // switching sections.
    state.errorMessage?.let { message ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
            TextButton(VpnStateManager::clearError) { Text("Dismiss") }
        }
    }
    // Also shown while RECONNECTING, so a tunnel that is being re-established can still be torn
    // down.
    if (state.status == VpnConnectionStatus.CONNECTED || state.status == VpnConnectionStatus.RECONNECTING) {
        Button({
            // Turns the monotonic start into wall-clock time: now minus the millis elapsed since
            // connect, so 90000 ms gives an Instant 90 s ago. With no start time the difference is
            // zero and startedAt is now.
            val startedAt = Instant.now().minusMillis(
                SystemClock.elapsedRealtime() - (state.connectedAtElapsedRealtime ?: SystemClock.elapsedRealtime())
            )
            call {
                // disconnect runs before saveHistory in the same call, so no history is posted if
                // disconnect throws. Both byte counters are sent as 0.
                engine.disconnect()
                api.saveHistory(
                    HistoryItemDto(
                        id = UUID.randomUUID().toString(),
                        serverId = connectedServerId,
                        startedAt = startedAt.toString(),
                        endedAt = Instant.now().toString(),
                        bytesUploaded = 0,
                        bytesDownloaded = 0,
                        outcome = "disconnected",
                    )
                )
            }
        }) { Text("Disconnect") }
    }
    // The current section is a filled button whose click does nothing. The others are outlined and
    // switch the section.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SECTIONS.forEach { name ->
            if (name == section) Button({}) { Text(name) } else OutlinedButton({ section = name }) { Text(name) }
        }
    }
    notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Each branch has its own Loaded. Leaving a section drops its remembered result, so coming
    // back loads the data again.
    when (section) {
        "Servers" -> Loaded({ api.getServers() to api.favorites().toMutableStateList() }) { (servers, favorites) ->
            Rows(servers, "No servers available.") { server ->
                val favorite = server.id in favorites
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        (if (favorite) "★ " else "") + "${server.name} · ${server.city}, ${server.countryName}",
                        Modifier.weight(1f)
                    )
                    // favorites is a snapshot list, so appending the id after addFavorite returns
                    // redraws the star without a reload. The button is hidden once a server is a
                    // favourite, and there is no way here to remove one.
                    if (!favorite) TextButton({ call { api.addFavorite(server.id); favorites += server.id } }) { Text("☆") }
                    // Once the disclosure has been accepted, the dialog is skipped and the flow
                    // goes straight to the consent step.
                    Button({ if (disclosureAccepted) afterDisclosure(server) else disclosureFor = server }) { Text("Connect") }
                }
            }
        }
        "History" -> Loaded({ api.history() }) { items ->
            Rows(items, "No connections yet.") {
                // A missing serverId shows as Unknown server, and a missing endedAt shows as now.
                Text("${it.serverId ?: "Unknown server"} · ${it.startedAt} – ${it.endedAt ?: "now"} · ${it.outcome ?: ""}")
            }
        }
        "Notifications" -> Loaded({ api.notifications() }) { items ->
            Rows(items, "No notifications.") {
                Column {
                    Text(it.title, style = MaterialTheme.typography.titleMedium)
                    Text(it.message)
                    Text(it.createdAt, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        "Settings" -> Loaded({ api.settings() }) { loaded ->
            var settings by remember { mutableStateOf(loaded) }
            var saved by remember { mutableStateOf<SettingsDto?>(null) }
            // The toggles and the field edit a local copy, and nothing reaches the API until Save.
            // The confirmation then shows what the API returned, not the local copy.
            Toggle("Auto-select server", settings.autoSelectServer) { settings = settings.copy(autoSelectServer = it) }
            Toggle("Notifications enabled", settings.notificationsEnabled) { settings = settings.copy(notificationsEnabled = it) }
            Toggle("Dark theme", settings.darkTheme) { settings = settings.copy(darkTheme = it) }
            OutlinedTextField(
                settings.languageCode, { settings = settings.copy(languageCode = it) },
                label = { Text("Language code") }, singleLine = true
            )
            Button({ call { saved = api.saveSettings(settings) } }) { Text("Save") }
            saved?.let {
                Text(
                    "Saved: auto-select ${it.autoSelectServer}, notifications ${it.notificationsEnabled}, " +
                        "dark theme ${it.darkTheme}, language ${it.languageCode}"
                )
            }
        }
        "Support" -> {
            // Subject and message survive configuration changes, but the returned ticket does not.
            var subject by rememberSaveable { mutableStateOf("") }
            var message by rememberSaveable { mutableStateOf("") }
            var ticket by remember { mutableStateOf<SupportResponseDto?>(null) }
            OutlinedTextField(subject, { subject = it }, label = { Text("Subject") }, singleLine = true)
            OutlinedTextField(message, { message = it }, label = { Text("Message") })
            // The fields are not cleared after a send, so sending again submits the same text.
            Button({ call { ticket = api.submitSupport(subject, message) } }) { Text("Send") }
            ticket?.let { Text("Ticket ${it.id}: ${it.status}") }
        }
        "Account" -> {
            Loaded({ api.me() }) { Text("Signed in as ${it.email}") }
            // Clearing the token returns TVAllStreamVPNApp to SignInScreen. AppTest expects the
            // disclosure flag to stay stored.
            Button({ scope.launch { sessionStore.clear() } }) { Text("Sign out") }
            LegalLinks()
        }
    }

    // Dismissing or declining only clears disclosureFor, so the VPN state does not change.
    disclosureFor?.let { server ->
        AlertDialog(
            onDismissRequest = { disclosureFor = null },
            title = { Text("About the VPN") },
            text = {
                Column {
                    Text(
                        "While connected, TVallStream VPN sends all of this device's network traffic through an " +
                            "encrypted WireGuard tunnel to the server you choose."
                    )
                    // all = false keeps only the first two links, terms of service and privacy
                    // policy.
                    LegalLinks(all = false)
                }
            },
            confirmButton = {
                Button({
                    // The accepted flag is written in the background while afterDisclosure runs at
                    // once, without waiting for the write.
                    disclosureFor = null
                    scope.launch { sessionStore.setVpnDisclosureAccepted(true) }
                    afterDisclosure(server)
                }) { Text("Accept") }
            },
            dismissButton = { TextButton({ disclosureFor = null }) { Text("Decline") } },
        )
    }
}

/** Loads once, then shows the content, or the failure's message. */
@Composable
private fun <T> Loaded(load: suspend () -> T, content: @Composable (T) -> Unit) {
    // null means still loading. After that, a Result holds either the data or the thrown
    // exception.
    var result by remember { mutableStateOf<Result<T>?>(null) }
    // Keyed on Unit, so this runs once while this Loaded stays in composition and does not rerun
    // when a different load lambda is passed.
    LaunchedEffect(Unit) { result = runCatching { load() } }
    when (val loaded = result) {
        null -> Text("Loading…")
        else -> loaded.fold({ content(it) }, { Text(it.message ?: "Request failed", color = MaterialTheme.colorScheme.error) })
    }
}

/**
 * Shows the empty text for an empty list, otherwise one row per item in list order.
 */
@Composable
private fun <T> Rows(items: List<T>, empty: String, row: @Composable (T) -> Unit) {
    if (items.isEmpty()) Text(empty) else items.forEach { row(it) }
}

/**
 * The whole row is toggleable and the Switch has no handler of its own, so a click anywhere on the
 * row, the label included, flips the value once.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

/**
 * Each link opens its URL with ACTION_VIEW in whatever app handles it.
 */
@Composable
private fun LegalLinks(all: Boolean = true) {
    val context = LocalContext.current
    val links = listOf(
        "Terms of service" to AppLegalLinks.TERMS_OF_SERVICE,
        "Privacy policy" to AppLegalLinks.PRIVACY_POLICY,
        "Acceptable use" to AppLegalLinks.ACCEPTABLE_USE,
        "Contact us" to AppLegalLinks.CONTACT_US,
    )
    Row {
        // take(2) depends on the list order above, so reordering changes which links the
        // disclosure dialog shows.
        links.take(if (all) links.size else 2).forEach { (label, url) ->
            TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) { Text(label) }
        }
    }
}
