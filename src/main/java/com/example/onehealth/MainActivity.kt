/*
 * Hosts the Compose UI and wires startup and resume work to background sync, push registration and
 * a social sign-in deep link. onCreate schedules the request queue and member sync, asks for
 * notification permission on Android 13 and later, and imports drafts. onResume re-registers for
 * push, runs a member sync and then drains the authenticated request queue. Account-link URIs
 * arrive through onCreate on a fresh launch and through onNewIntent afterwards, and their outcome
 * is written to the onehealth_local preferences rather than returned.
 */
package com.example.onehealth

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.notifications.NotificationPushRegistrar
import com.example.onehealth.notifications.OneHealthNotificationDelivery
import com.example.onehealth.profile.MemberSyncManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /** Handles onehealth://account-linked deep links; a returned code is exchanged for a social sign-in in the background. */
    private fun handleAccountLinkIntent(incoming: Intent?) {
        val uri = incoming?.data ?: return
        // Any other URI, including other hosts under the same scheme, is ignored without touching
        // preferences.
        if (uri.scheme != "onehealth" || uri.host != "account-linked") return
        val prefs = getSharedPreferences("onehealth_local", MODE_PRIVATE)
        val provider = uri.getQueryParameter("provider").orEmpty()
        val ok = uri.getQueryParameter("ok") == "1"
        val signOnCode = uri.getQueryParameter("code").orEmpty()
        // This is recorded before any exchange, so with ok=1 but a blank code, socialLinkOk stays
        // true and no socialLinkMessage is written.
        prefs.edit()
            .putLong("socialLinkedAt", System.currentTimeMillis())
            .putString("socialLinkProvider", provider)
            .putBoolean("socialLinkOk", ok)
            .apply()
        if (ok && signOnCode.isNotBlank()) {
            // The exchange runs in lifecycleScope, so it is cancelled if the activity is destroyed
            // first.
            lifecycleScope.launch {
                runCatching {
                    AccountRepository(applicationContext).completeSocialSignIn(signOnCode)
                }.onSuccess {
                    // socialAuthRevision gets a fresh timestamp on each successful sign-in, while
                    // a failure stores the error message, or an empty string when the error has
                    // none.
                    prefs.edit()
                        .putBoolean("socialLinkOk", true)
                        .putString("socialLinkMessage", "Signed in with $provider")
                        .putLong("socialAuthRevision", System.currentTimeMillis())
                        .apply()
                }.onFailure { error ->
                    prefs.edit()
                        .putBoolean("socialLinkOk", false)
                        .putString("socialLinkMessage", error.message.orEmpty())
                        .apply()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this link rather than the launch intent.
        setIntent(intent)
        handleAccountLinkIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        NotificationPushRegistrar.ensureRegistered(applicationContext)
        lifecycleScope.launch {
            try {
                MemberSyncManager.trigger(applicationContext)
                MemberSyncManager.syncNow(applicationContext)
                val queue = RequestQueue(applicationContext)
                queue.resumeAuthenticated()
                queue.drain()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Sync failures are ignored here.
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps its intent: its one-time code was already exchanged.
        if (savedInstanceState == null) runCatching { handleAccountLinkIntent(intent) }
        // Each startup step is wrapped separately, so one failure skips only that step and
        // setContent still runs.
        runCatching { RequestQueue.schedule(applicationContext) }
        runCatching { MemberSyncManager.schedule(applicationContext) }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            runCatching {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1203)
            }
        }
        runCatching { OneHealthNotificationDelivery.initialize(applicationContext) }
        runCatching { NotificationPushRegistrar.ensureRegistered(applicationContext) }
        runCatching { MemberSyncManager.trigger(applicationContext) }
        lifecycleScope.launch {
            runCatching { RequestQueue(applicationContext).importDrafts() }
        }
        enableEdgeToEdge()
        setContent { OneHealthApp() }
    }
}
