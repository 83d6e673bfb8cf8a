/*
 * Builds the state for an account sign-in screen: login and create-account fields, a
 * password-visibility flag, busy and message flags, and state for a signed-in-device manager.
 * While the screen is shown, the language bar is hidden. refreshDeviceSessions checks the typed
 * credentials, then fetches the account's devices from the repository in a coroutine. It turns the
 * JSON `items` array into AccountDeviceSession entries and updates the device-manager fields as it
 * goes.
 */
package com.example.onehealth.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

@Composable
fun AccountLoginScreen(
    language: String,
    repo: AccountRepository,
    onLoginSuccess: (AccountSession) -> Unit,
    onChooseGuest: () -> Unit,
    onBack: () -> Unit,
    onOpenLegal: (String) -> Unit = {},
    setLanguageBarVisible: (Boolean) -> Unit = {}
) {
    // Coroutines launched here are cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()

    var createMode by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var googleEnabled by remember { mutableStateOf(false) }
    var deviceLimitBlocked by remember { mutableStateOf(false) }
    var showDeviceManager by remember { mutableStateOf(false) }
    var deviceManagerBusy by remember { mutableStateOf(false) }
    var deviceManagerMessage by remember { mutableStateOf("") }
    var deviceSessions by remember { mutableStateOf(emptyList<AccountDeviceSession>()) }

    // The Unit key runs this once on entry, and onDispose shows the bar again when the screen
    // leaves.
    DisposableEffect(Unit) {
        setLanguageBarVisible(false)
        onDispose { setLanguageBarVisible(true) }
    }

    // Loads the account's signed-in devices into the device manager.
    fun refreshDeviceSessions() {
        // A trimmed username must have at least 3 characters and the password at least 6. For
        // example, "ab " trims to 2 and fails. The request below still sends the untrimmed
        // username.
        if (username.trim().length < 3 || password.length < 6) {
            message = if (language == "my") "Username နှင့် Password ကို အရင်ဖြည့်ပါ။" else "Enter your username and password first."
            return
        }

        // The manager opens in its busy state before the request starts, and any old message is
        // cleared.
        showDeviceManager = true
        deviceManagerBusy = true
        deviceManagerMessage = ""
        scope.launch {
            try {
                val body = repo.accountDevices(username, password)
                val array = body.optJSONArray("items")
                val loaded = mutableListOf<AccountDeviceSession>()
                // If there is no `items` array, the count is 0, the list stays empty, and the "no
                // devices" message is shown.
                val itemCount = array?.length() ?: 0
                for (i in 0 until itemCount) {
                    // Entries that are not objects, or that have a blank id, are skipped.
                    val item = array?.optJSONObject(i) ?: continue
                    val id = item.optString("id")
                    if (id.isNotBlank()) {
                        loaded.add(
                            AccountDeviceSession(
                                id = id,
                                label = item.optString("label", "OneHealth device"),
                                created = item.optLong("created", 0L),
                                expires = item.optLong("expires", 0L)
                            )
                        )
                    }
                }
                // The fetched list replaces the old one instead of being merged with it.
                deviceSessions = loaded
                if (loaded.isEmpty()) {
                    deviceManagerMessage = if (language == "my") "လက်ရှိဝင်ထားသော Device မရှိပါ။" else "No active devices were found."
                }
            } catch (e: Exception) {
                // The exception's own message is shown when it has one. The localized fallback is
                // used only when it is null.
                deviceManagerMessage = e.message ?: if (language == "my") "Device စာရင်း မရနိုင်ပါ။" else "Could not load signed-in devices."
            } finally {
                // Busy is cleared whether the load succeeds or fails.
                deviceManagerBusy = false
            }
        }
    }
}
