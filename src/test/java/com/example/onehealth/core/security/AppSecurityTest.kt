/*
 * Drives the app lock UI and AppSecurityStore under Robolectric. The first test sets a PIN through
 * SecuritySettings and then swaps the same composition to AppUnlockScreen by flipping a state
 * flag; only the saved PIN may run the unlock callback. The second seeds the store directly and
 * lets the lock screen raise its biometric prompt without any click. It completes the prompt with
 * Robolectric's shadow and then shows that turning the lock off also turns biometrics off.
 */
package com.example.onehealth.core.security

import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.bareActivityRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AppSecurityTest {
    @get:Rule
    val rule = bareActivityRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun savedPinTurnsTheLockOnAndOnlyThatPinUnlocks() {
        var unlocked = false
        // Compose state, so setting it to true recomposes the content into the lock screen while
        // the stored PIN stays.
        var showLock by mutableStateOf(false)
        rule.setContent { if (showLock) AppUnlockScreen { unlocked = true } else Column { SecuritySettings() } }
        rule.onNodeWithText("Set PIN").performClick()
        rule.onNodeWithText("New 6-digit PIN").performTextInput("246810")
        rule.onNodeWithText("Confirm PIN").performTextInput("246810")
        rule.onNodeWithText("Save PIN").performClick()
        rule.onNodeWithText("6-digit PIN saved. App Lock is enabled.").assertExists()
        // Saving a PIN on its own has to switch App Lock on.
        assertTrue(AppSecurityStore.appLockEnabled(context))

        showLock = true
        rule.onNodeWithText("6-digit PIN").performTextInput("135790")
        rule.onNodeWithText("Unlock with PIN").performClick()
        rule.onNodeWithText("Incorrect PIN.").assertExists()
        assertFalse(unlocked)
        // Replacement rather than input, so the field holds 246810 and not the wrong PIN with
        // these digits appended.
        rule.onNodeWithText("6-digit PIN").performTextReplacement("246810")
        rule.onNodeWithText("Unlock with PIN").performClick()
        assertTrue(unlocked)
    }

    @Test
    fun biometricUnlockOpensOnEntryAndTurningTheLockOffClearsIt() {
        // Makes the device report that biometrics can authenticate when the lock screen checks.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        AppSecurityStore.setPin(context, "246810")
        AppSecurityStore.setBiometricEnabled(context, true)
        var unlocked = false
        rule.setContent { AppUnlockScreen { unlocked = true } }
        // The first idle lets the screen start its prompt; the second lets the success callback
        // run before unlocked is read.
        rule.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
        assertTrue(unlocked)

        AppSecurityStore.setAppLockEnabled(context, false)
        assertEquals(false, AppSecurityStore.biometricEnabled(context))
    }
}
