package com.example.onehealth.accessibility

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Detects whether the offline TTS engine used for Myanmar speech is installed,
 * and opens its install page when it is not.
 */
object OfflineMyanmarVoiceSupport {
    /** espeak TTS engine package, installed from F-Droid. */
    const val ENGINE_PACKAGE = "com.reecedunn.espeak"
    const val INSTALL_URL = "https://f-droid.org/packages/$ENGINE_PACKAGE/"

    /**
     * getPackageInfo throws when the package is absent. runCatching turns that, or any other
     * failure, into false.
     */
    fun isInstalled(context: Context): Boolean = runCatching {
        context.packageManager.getPackageInfo(ENGINE_PACKAGE, 0)
        true
    }.getOrDefault(false)

    fun openInstallPage(context: Context) {
        // NEW_TASK lets this start from a non-Activity context, such as the application context.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(INSTALL_URL))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Failures, such as no app being able to open the link, are swallowed, so the caller gets
        // no signal.
        runCatching { context.startActivity(intent) }
    }
}
