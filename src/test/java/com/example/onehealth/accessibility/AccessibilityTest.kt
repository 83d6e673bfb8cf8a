/*
 * Drives the Accessibility screens of MainActivity as a guest. The tests cover settings switches
 * that persist across a restart, offline guidance from the device location, the YBS bus assistant,
 * the blind emergency flow's call and fallback paths, and importing an offline route file.
 * Locations are fed through Robolectric's LocationManager shadow, spoken output is read from the
 * ShadowTextToSpeech of the latest engine, and started activities are read from the activity
 * shadow. Each test opens its own scenario through open, which passes the splash and taps through
 * guest access to the Accessibility key.
 */
package com.example.onehealth.accessibility

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.startBackend
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Accessibility from the dashboard's Accessibility key: settings, offline guidance, YBS assistant, blind emergency assist. */
@RunWith(RobolectricTestRunner::class)
class AccessibilityTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The app's local preferences, written before launch to mark onboarding complete and, in some
     * tests, to store a requester profile with an emergency number.
     */
    private val local = context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE)
    /**
     * Base time for the simulated locations; moveTo raises it by 10 s each time, so every location
     * is newer than the previous one.
     */
    private var fixTime = System.currentTimeMillis()

    @get:Rule
    val compose = mainThreadComposeRule()

    @Before
    fun start() {
        startBackend()
        local.edit().putBoolean("onboarding_complete", true).commit()
    }

    /** Starts the app as a guest and opens Accessibility from the dashboard, then the named screen if any. */
    private fun open(screen: String? = null): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Continue as guest").performClick()
        compose.onNodeWithContentDescription("Accessibility").performClick()
        // The sub-screen is opened through its OnClick semantics action, which needs no touch on
        // screen.
        screen?.let { compose.onNodeWithText(it).performSemanticsAction(SemanticsActions.OnClick) }
        return scenario
    }

    /**
     * Finds the switch with an ancestor whose content description contains the title followed by a
     * period, such as 'Voice Navigation.'; onNode fails if this matches none or several nodes.
     */
    private fun toggle(title: String) = compose.onNode(isToggleable() and hasAnyAncestor(hasContentDescription("$title.", substring = true)))

    /** Where the device says it is; each fix comes later than the one before, as the location requests ask. */
    private fun moveTo(lat: Double, lon: Double) {
        fixTime += 10_000
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 10f
            // fixTime is in milliseconds and is multiplied by 1,000,000 to give nanoseconds, so
            // each later location also carries a larger elapsed-realtime value.
            time = fixTime; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + fixTime * 1_000_000
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // waitForIdle lets the compose clock run the app's response to the location before the
        // next check.
        compose.waitForIdle()
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** The screen's voice is ready in English, as the phone's text-to-speech engine would report it. */
    private fun voiceReady() {
        // runOnIdle makes the call on the main thread after compose settles, so the screen has
        // already created its engine; its init listener is then called with SUCCESS.
        compose.runOnIdle { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS) }
    }

    /**
     * Returns the last text passed to speak on the most recent engine; if a screen creates a new
     * engine, that newer one is the engine read here.
     */
    private fun lastSpoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test
    fun settingsSwitchesPersistAcrossARestart() {
        open().use {
            // Voice Navigation starts off and Haptic Feedback starts on; each one is flipped, the
            // second through its semantics action.
            toggle("Voice Navigation").assertIsOff().performClick().assertIsOn()
            toggle("Haptic Feedback").assertIsOn().performSemanticsAction(SemanticsActions.OnClick).assertIsOff()
        }
        // A second launch reads the stored values, so each switch should keep the state set above.
        open().use {
            toggle("Voice Navigation").assertIsOn()
            toggle("Haptic Feedback").assertIsOff()
        }
    }

    @Test
    fun offlineGuidanceNamesTheNearestRoadAndBusStop() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Set before launch through AccessibilityPreferences, so the screen reads it when it
        // opens.
        AccessibilityPreferences(context).setVoiceLanguage("en")
        open("Offline Direction Map").use {
            waitForText("READY")
            // The expected names are matched as substrings because each row continues after a
            // middle dot.
            moveTo(16.8082, 96.1358)
            waitForText("ပြည်လမ်း ·", substring = true)
            compose.onNodeWithText("မြေနီကုန်း ·", substring = true).assertExists()
            compose.onNodeWithText("ရန်ကုန်ဆေးရုံကြီး ·", substring = true).assertExists()
            voiceReady()
            compose.onNodeWithText("Where am I? · ", substring = true).performSemanticsAction(SemanticsActions.OnClick)
            // The spoken text is also the assertion message, so a failure shows what was actually
            // said.
            assertTrue(lastSpoken(), lastSpoken().startsWith("လက်ရှိ ပြည်လမ်း ပေါ်တွင် ရှိပါသည်"))
        }
    }

    @Test
    fun ybsAssistantFollowsTheRouteAndReportsProgress() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Voice and offline guidance are switched on in the stored preferences before launch, so
        // the assistant speaks as it tracks the route.
        AccessibilityPreferences(context).run { setVoiceLanguage("en"); setBoolean("voice_guidance", true); setBoolean("offline_guidance", true) }
        open("YBS Travel Assistant").use {
            // The route list loads asynchronously, so the test waits for YBS 1 to appear before
            // tapping it.
            waitForText("YBS 1")
            compose.onNodeWithText("YBS 1").performClick()
            // Before any location arrives, the assistant shows its waiting text.
            compose.onNodeWithText("GPS ကို စောင့်နေပါသည်…").assertExists()
            voiceReady()

            // At the second stop: the next is the third, two are left after it; the arrival is spoken.
            moveTo(16.7808, 96.1550)
            // A distance of 0 m means the location given is the stop's own position.
            waitForText("ဗိုလ်ချုပ်ဈေး · 0 m")
            compose.onNodeWithText("ဆေးရုံကြီး").assertExists()
            compose.onNodeWithText("2 ခု").assertExists()
            compose.onNodeWithText("လမ်းကြောင်းအတွင်း", substring = true).assertExists()
            assertEquals("ဗိုလ်ချုပ်ဈေး မှတ်တိုင်အနီး ရောက်ပါပြီ။ နောက်မှတ်တိုင် ဆေးရုံကြီး ဖြစ်ပါသည်", lastSpoken())

            // On Pyay Road short of Myaynigone: that stop is next, one left after it.
            moveTo(16.8070, 96.1367)
            waitForText("1 ခု")
            compose.onNodeWithText("မြေနီကုန်း").assertExists()

            // Off the route, on Strand Road, a minute later: the deviation is spoken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            moveTo(16.7700, 96.1450)
            waitForText("လမ်းကြောင်းမှ လွဲနေပါသည်", substring = true)
            assertTrue(lastSpoken(), lastSpoken().startsWith("YBS 1 သတ်မှတ်လမ်းကြောင်းမှ "))
        }
    }

    @Test
    fun blindEmergencyAssistDialsTheProfilesEmergencyContact() {
        // The profile number contains spaces; the dial URI expected below has them removed, so 09
        // 420 111 222 becomes tel:09420111222.
        local.edit().putString("requester_profile", JSONObject().put("emergency", "09 420 111 222").toString()).commit()
        open("မျက်မမြင် Emergency Flow").use { scenario ->
            compose.onNodeWithText("Emergency Contact ကိုခေါ်ရန်").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Call").performClick()
            scenario.onActivity { activity: Activity ->
                val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
                assertEquals(listOf(Uri.parse("tel:09420111222")), started.filter { it.action == Intent.ACTION_DIAL }.map { it.data })
            }
            // Emergency Request leaves for the emergency screen.
            compose.onNodeWithText("Emergency Request").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Blind Emergency Assist").assertDoesNotExist()
        }
    }

    @Test
    fun blindEmergencyAssistSaysWhenNoDialerOpens() {
        local.edit().putString("requester_profile", JSONObject().put("emergency", "09 420 111 222").toString()).commit()
        AccessibilityPreferences(context).setVoiceLanguage("en")
        open("မျက်မမြင် Emergency Flow").use {
            // No app handles ACTION_DIAL here, so starting the dialer fails.
            shadowOf(context).checkActivities(true)
            voiceReady()
            compose.onNodeWithText("Emergency Contact ကိုခေါ်ရန်").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Call").performClick()
            assertEquals("The phone dialer could not be opened. Ask someone nearby for help now.", lastSpoken())
        }
    }

    @Test
    fun blindEmergencyAssistSaysWhenNoContactIsSet() {
        AccessibilityPreferences(context).setVoiceLanguage("en")
        open("မျက်မမြင် Emergency Flow").use {
            voiceReady()
            // Without a profile number, the contact button has a different label; tapping it
            // speaks a message and offers no Call.
            compose.onNodeWithText("Emergency Contact မသတ်မှတ်ရသေးပါ").performSemanticsAction(SemanticsActions.OnClick)
            assertEquals("Emergency Contact နံပါတ် မသတ်မှတ်ရသေးပါ။ Profile မှာ အရင်ထည့်ပေးပါ။", lastSpoken())
            compose.onNodeWithText("Call").assertDoesNotExist()
            // Offline SOS Network opens the disaster mesh.
            compose.onNodeWithText("Offline SOS Network").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Offline Disaster Mesh").assertExists()
        }
    }

    @Test
    fun customRouteFileImportsAndAMalformedOneIsRefused() {
        // The file holds two routes, the second with no name and a single point; the check at the
        // end finds only one stored route, so the second is not kept.
        val good = File(context.cacheDir, "route.json").apply {
            writeText(
                """{"routes":[{"id":"home","name":"Home to clinic","destination":"Clinic","points":[""" +
                    """{"lat":16.80,"lon":96.13,"label":"Gate","kind":"landmark"},{"lat":16.801,"lon":96.131,"label":"Clinic door"}]},""" +
                    """{"id":"short","points":[{"lat":16.8,"lon":96.1}]}]}""",
            )
        }
        // This package has a points list but no routes list, and the import refuses it with the
        // invalid-package message.
        val bad = File(context.cacheDir, "bad.json").apply { writeText("""{"points":[]}""") }
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AccessibilityPreferences(context).run { setVoiceLanguage("en"); setBoolean("voice_guidance", true) }
        open("Offline Direction Map").use { scenario ->
            compose.onNodeWithText("Offline route မရှိသေးပါ").assertExists()
            pick(scenario, Uri.fromFile(good))
            compose.onNodeWithText("Offline လမ်းညွှန် route 1 ခု သိမ်းပြီးပါပြီ။").assertExists()
            compose.onNodeWithText("Home to clinic").assertExists()
            // Within 90 m of a point of the route, voice guidance names it.
            voiceReady()
            // 0.0003° of latitude is about 33 m (one degree is about 111 km), which is within 90 m
            // of Gate at 16.80, 96.13, so the spoken distance is 33.
            moveTo(16.8003, 96.1300)
            assertEquals("အမှတ်အသားနေရာ Gate သို့ 33 မီတာခန့် ကျန်ပါသည်", lastSpoken())

            pick(scenario, Uri.fromFile(bad))
            compose.onNodeWithText("Route package မဖတ်နိုင်ပါ။ Invalid offline route package").assertExists()
            // After the refused import, the earlier route is still listed.
            compose.onNodeWithText("Home to clinic").assertExists()
        }
        // Read straight from OfflineRouteRepository after the scenario closes: one stored route,
        // holding the good file's point labels in order.
        assertEquals(listOf("Gate", "Clinic door"), OfflineRouteRepository(context).routes().single().points.map { it.label })
    }

    /** Taps Import and answers the system file picker with the file. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        compose.onNodeWithText("Import").performSemanticsAction(SemanticsActions.OnClick)
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // waitForIdle lets the app read and store the file before the caller checks the screen.
        compose.waitForIdle()
    }
}
