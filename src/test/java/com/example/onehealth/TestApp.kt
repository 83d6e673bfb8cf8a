package com.example.onehealth

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.security.SecureBackendPreferences
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Setup the tests share: what Android and the library manifests would do for the app, done by hand under Robolectric.

/**
 * Starts the app's declared providers (androidx.startup's, which initializes WorkManager; Robolectric
 * leaves that to the test) and a new backend stand-in, with nothing left from an earlier test, and makes
 * it the app's server (the secure preference url). Returns its URL. Call it before the activity starts.
 */
fun startBackend(): String {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.onehealth.androidx-startup")
    val url = BackendServer.restart()
    SecureBackendPreferences.get(ApplicationProvider.getApplicationContext<Context>()).edit().putString("url", url).commit()
    return url
}

/** A compose rule on a bare ComponentActivity, which only the test manifest of ui-test would declare: it is registered here. */
fun bareActivityRule() = ApplicationProvider.getApplicationContext<Context>().let { context ->
    shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    createAndroidComposeRule<ComponentActivity>()
}
