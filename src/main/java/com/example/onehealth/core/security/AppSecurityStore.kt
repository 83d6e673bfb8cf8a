/*
 * Stores App Lock state in the private prefs "onehealth_security": the "appLock" and "biometric"
 * flags and a PIN kept as "pinSalt" plus a SHA-256 "pinHash". setPin writes a new salt and hash
 * and turns the lock on, and verifyPin rehashes the input with the stored salt to compare.
 * Biometric unlock uses the platform BiometricPrompt and reports results through callbacks.
 */
package com.example.onehealth.core.security

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import java.security.MessageDigest
import java.security.SecureRandom

/** App Lock settings of this phone: the 6-digit PIN (kept as a salted hash), the lock and the biometric flag. */
object AppSecurityStore {
    /**
     * The application context is used when available, so every caller reads and writes the same
     * file.
     */
    private fun prefs(context: Context): SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences("onehealth_security", Context.MODE_PRIVATE)

    fun appLockEnabled(context: Context): Boolean = prefs(context).getBoolean("appLock", false)

    // Biometric unlock depends on App Lock: turning the lock off turns it off too.
    fun setAppLockEnabled(context: Context, enabled: Boolean) {
        // The first apply is Kotlin's scope function on the editor and adds the biometric reset.
        // The second is Editor.apply, which writes both changes together.
        prefs(context).edit().putBoolean("appLock", enabled).apply { if (!enabled) putBoolean("biometric", false) }.apply()
    }

    fun biometricEnabled(context: Context): Boolean = prefs(context).getBoolean("biometric", false)

    fun setBiometricEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("biometric", enabled).apply()
    }

    fun hasPin(context: Context): Boolean = prefs(context).getString("pinHash", "").orEmpty().isNotBlank()

    // Saving a PIN also turns App Lock on.
    fun setPin(context: Context, pin: String) {
        // Sixteen random bytes become a 32-character hex salt. Each call makes a new salt, so
        // saving the same PIN twice stores different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        prefs(context).edit().putString("pinSalt", salt).putString("pinHash", hash(salt, pin)).putBoolean("appLock", true).apply()
    }

    fun verifyPin(context: Context, pin: String): Boolean {
        val prefs = prefs(context)
        val stored = prefs.getString("pinHash", "").orEmpty()
        // With no stored hash, any PIN fails. isEqual compares the two hex strings without
        // stopping at the first difference. The PIN's length and digits are not checked here.
        return stored.isNotBlank() && MessageDigest.isEqual(stored.toByteArray(), hash(prefs.getString("pinSalt", "").orEmpty(), pin).toByteArray())
    }

    /**
     * The digest input is salt, a colon, then the PIN, in UTF-8, and the result is lowercase hex.
     */
    private fun hash(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Biometric unlock is only available on Android 10 (API 29) and later, and only when
     * canAuthenticate reports success.
     */
    @Suppress("DEPRECATION")
    fun canUseBiometric(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            context.getSystemService(BiometricManager::class.java)?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS

    fun authenticate(activity: Activity, onSuccess: () -> Unit, onMessage: (String) -> Unit) {
        if (!canUseBiometric(activity)) {
            onMessage("No enrolled biometric is available on this phone.")
            return
        }
        val executor = activity.mainExecutor
        BiometricPrompt.Builder(activity)
            .setTitle("Unlock OneHealth")
            .setSubtitle("Use your fingerprint or face")
            .setNegativeButton("Use PIN", executor) { _, _ -> onMessage("Enter your 6-digit PIN.") }
            .build()
            .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
                // Only success and error reach the callbacks. A single failed attempt is not
                // reported, and the prompt keeps waiting.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = onSuccess()
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) = onMessage(errString?.toString().orEmpty().ifBlank { "Biometric unlock failed." })
            })
    }
}
