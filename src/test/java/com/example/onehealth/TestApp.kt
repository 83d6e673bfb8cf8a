package com.example.onehealth

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.room.RoomDatabase
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.core.sync.QueuedRequest
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.core.sync.RequestQueueDatabase
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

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

/**
 * A compose rule on a bare ComponentActivity, which only the test manifest of ui-test would declare: it is registered here.
 * An effectContext such as StandardTestDispatcher() keeps the app's coroutines on the main thread, as on a phone.
 */
@OptIn(ExperimentalTestApi::class)
fun bareActivityRule(effectContext: CoroutineContext = EmptyCoroutineContext) = ApplicationProvider.getApplicationContext<Context>().let { context ->
    shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    createAndroidComposeRule<ComponentActivity>(effectContext)
}

/** Waits up to 5 s for the queue's row id to reach status; the app's sends run off the main thread and finish on it. */
suspend fun RequestQueue.await(id: String, status: String): QueuedRequest {
    repeat(100) { shadowOf(Looper.getMainLooper()).idle(); get(id)?.takeIf { it.status == status }?.let { return it }; delay(50) }
    error("$id is ${get(id)?.status}, not $status")
}

/**
 * A compose rule that runs the app's composition coroutines on the main thread as the rule's clock moves, as on a
 * phone. With the rule's default dispatcher they went on after a network call on the thread that made it, and a frame
 * could then be composed and applied off the main thread: a screen stopped updating now and then. The rule's own
 * interceptor, which a coroutine's context keeps beside this dispatcher, runs the app's Dispatchers.IO blocks on the
 * main thread too, so the request queue's database is let be read there. A coroutine that a tap starts runs as the
 * clock moves; the tests tap and type through semantics, without performScrollTo, whose scroll never runs while it
 * waits for it.
 */
@OptIn(ExperimentalTestApi::class)
fun mainThreadComposeRule() = createEmptyComposeRule(StandardTestDispatcher()).also { queueReadOnMainThread() }

/** [mainThreadComposeRule] with the activity that the rule starts. */
@OptIn(ExperimentalTestApi::class)
inline fun <reified A : ComponentActivity> mainThreadComposeRule() =
    createAndroidComposeRule<A>(StandardTestDispatcher()).also { queueReadOnMainThread() }

fun queueReadOnMainThread() = ReflectionHelpers.setField(
    RoomDatabase::class.java, RequestQueueDatabase.get(ApplicationProvider.getApplicationContext()), "allowMainThreadQueries", true,
)
