/*
 * Drives the ambulance side of an emergency request through MainActivity under Robolectric. The
 * Before method builds the whole case over CareApi: it adds a team and logs it in, registers a
 * member who files a request, has the team accept the request, and adds and assigns an ambulance.
 * It keeps the resulting tokens, request id and vehicle credential in the lateinit fields, which
 * every test reads, so it must run before them. The tests sign in as the vehicle by typed
 * password, QR image or camera scan. They follow the server's side by polling the team's copy of
 * the request and the screen through the compose rule.
 */
package com.example.onehealth.emergency

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.startBackend
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The ambulance vehicle portal, signed in with a credential the dispatcher's fleet made on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EmergencyVehicleTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The address startBackend returns; every CareApi call made through call goes to it.
     */
    private lateinit var server: String
    /**
     * The team session token from the login in start, used by call unless another token is passed.
     */
    private lateinit var teamToken: String
    private lateinit var requestId: String
    /**
     * The vehicle's credential as returned when the ambulance was added; the tests read its
     * username, password and qr fields.
     */
    private lateinit var credential: JSONObject
    /**
     * The member's session token, needed to file the request and later to cancel it.
     */
    private lateinit var member: String

    @get:Rule
    val compose = mainThreadComposeRule()

    /**
     * Blocks on CareApi.request so the setup and the polling lambdas get the answer as a plain
     * value. Calls made before any login pass an empty token explicitly.
     */
    private fun call(path: String, body: JSONObject? = null, token: String = teamToken) = runBlocking { CareApi.request(server, path, body, token) }

    /** A member's request, accepted by a team whose dispatcher adds ambulance 1Q-9776 and assigns it. */
    @Before
    fun start() {
        server = startBackend()
        // Sets onboarding_complete in the onehealth_local preferences, synchronously with commit,
        // before any activity is launched.
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
        // The team is added on the server object itself; only its login below goes through the
        // API.
        BackendServer.get().teams.addTeam("north.rescue", "Temp-2026", "North Rescue", 16.80, 96.15)
        teamToken = call("/api/team/login", JSONObject().put("username", "north.rescue").put("password", "Temp-2026"), "").getString("token")
        member = call("/api/account/register", JSONObject().put("username", "daw.mya").put("password", "secret12").put("name", "Daw Mya"), "").getString("token")
        requestId = call("/api/emergency/requests", JSONObject().put("clientId", "c-1").put("lat", 16.83).put("lng", 96.14).put("contactPhone", "0942111")
            .put("details", JSONObject().put("incidentType", "Road Accident").put("patientName", "Daw Mya")), member).getString("id")
        // Accept, add and assign run in this order. The assign body needs the id that the add call
        // returns.
        call("/api/team/requests/$requestId/accept", JSONObject())
        val vehicle = call("/api/team/ambulances", JSONObject().put("plateNumber", "1Q-9776"))
        credential = vehicle.getJSONObject("credential")
        call("/api/team/requests/$requestId/assign-ambulance", JSONObject().put("vehicleId", vehicle.getString("id")).put("reassign", false).put("reason", ""))
    }

    /**
     * Finds the single editable node whose text includes the label. onNode fails if none or more
     * than one node matches.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Polls for up to 10 s until some node has exactly this text, since hasText matches whole
     * strings by default.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The request as the team sees it, read with the team token. It shows the server-side effect
     * of the vehicle's taps.
     */
    private fun teamView() = call("/api/team/requests/$requestId")

    /**
     * Opens the vehicle login from the start screen and returns once the login screen's QR button
     * is present.
     */
    private fun openVehicleLogin() {
        waitFor("Vehicle login")
        compose.onNodeWithText("Vehicle login").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Choose QR Image")
    }

    /**
     * After its first sign-in the vehicle is asked for a new password. This saves one and waits
     * for the text in then, which is the dashboard's Open Assignment unless a caller names
     * another.
     */
    private fun changePassword(then: String = "Open Assignment") {
        waitFor("Save New Password")
        field("New password").performTextInput("Ambulance-2026")
        compose.onNodeWithText("Save New Password").performClick()
        waitFor(then)
    }

    @Test
    fun vehicleSignsInChangesItsPasswordReportsArrivalAndPositionAndListsItsHistory() {
        // The GPS fix is fed before launch with current wall-clock and elapsed-realtime stamps;
        // its latitude of 16.82 is the value asserted after arrival.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 16.82; longitude = 96.145; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        ActivityScenario.launch(MainActivity::class.java).use {
            openVehicleLogin()
            field("Vehicle username").performTextInput(credential.getString("username"))
            field("Password").performTextInput(credential.getString("password"))
            compose.onNodeWithText("Sign In").performClick()
            changePassword()

            compose.onNodeWithText("Open Assignment").performClick()
            compose.onNodeWithText("Arrived at Scene").performSemanticsAction(SemanticsActions.OnClick)
            // Each wait tick reads the team view again until the server holds the new status.
            compose.waitUntil(10_000) { teamView().getString("status") == "Arrived at Scene" }
            // The team portal's copy shows the ambulance's position, sent with the step and again on its own.
            assertEquals(16.82, teamView().getJSONObject("latestTeamPosition").getDouble("lat"), 1e-9)
            // The stamp of the position sent with the arrival. The wait below passes only when a
            // later report replaces it.
            val at = teamView().getJSONObject("latestTeamPosition").getLong("at")
            compose.onNodeWithText("Send Position").performSemanticsAction(SemanticsActions.OnClick)
            // The permission's answer and the fix come back on the main thread.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); teamView().getJSONObject("latestTeamPosition").getLong("at") > at }

            compose.onNodeWithText("Completed").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { teamView().getString("status") == "Completed" }
            // Completing the request clears the dashboard's assignment, and the history then lists
            // the finished trip by its plate.
            waitFor("No assignment right now.")
            compose.onNodeWithText("Assignment History").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("Back to dashboard")
            compose.onNodeWithText("1Q-9776").assertExists()
        }
    }

    @Test
    fun aMembersCancelEndsTheVehiclesAssignment() {
        // The member cancels before the app is launched, so the vehicle signs in to an assignment
        // that is already over.
        call("/api/emergency/requests/$requestId/cancel", JSONObject().put("reason", "Went by taxi"), member)
        ActivityScenario.launch(MainActivity::class.java).use {
            openVehicleLogin()
            field("Vehicle username").performTextInput(credential.getString("username"))
            field("Password").performTextInput(credential.getString("password"))
            compose.onNodeWithText("Sign In").performClick()
            // The vehicle's dashboard (its plate shows once loaded) no longer holds the cancelled request.
            changePassword(then = "1Q-9776")
            compose.onNodeWithText("No assignment right now.").assertExists()
        }
    }

    /**
     * Encodes text as a 240 by 240 QR matrix and writes it as a PNG in the cache directory. It
     * returns the file Uri for a picker result. Pixels go row by row: index 241 is column 241 %
     * 240 = 1, row 241 / 240 = 1. Set modules are opaque black and the rest opaque white.
     */
    private fun qrImage(text: String): Uri {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val pixels = IntArray(240 * 240) { if (matrix.get(it % 240, it / 240)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
        // The name comes from the text's hashCode, so each distinct text in a test writes its own
        // file unless two hashes collide.
        val file = File(context.cacheDir, "qr-${text.hashCode()}.png")
        file.outputStream().use { Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * Answers the app's image picker as a document picker would. It clicks the button, waits for
     * idle so the launch is recorded, checks the intent is ACTION_GET_CONTENT, and returns
     * RESULT_OK with the image Uri.
     */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        compose.onNodeWithText("Choose QR Image").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun qrImageOfTheCredentialSignsInAndAnyOtherQrIsRefused() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openVehicleLogin()
            // A QR code holding anything other than the credential is refused first. The same
            // screen then accepts the credential's own qr string.
            pick(scenario, qrImage("https://example.org/not-a-vehicle"))
            waitFor("This is not a valid vehicle login QR code.")
            pick(scenario, qrImage(credential.getString("qr")))
            changePassword()
        }
    }

    @Test
    fun cameraScanOpensTheScannerAndClosingItCancels() {
        // CAMERA is granted before launch, and the test expects the tap to start the scanner
        // activity.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openVehicleLogin()
            compose.onNodeWithText("Scan Vehicle QR").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            lateinit var started: Intent
            // onActivity runs the block on the activity, so the started intent is carried out
            // through the lateinit local.
            scenario.onActivity { started = shadowOf(it).nextStartedActivityForResult.intent }
            assertEquals(VehicleQrScannerActivity::class.java.name, started.component?.className)
            // Robolectric's camera preview has no surface to resume onto, nor frames: the created scanner waits until it is closed.
            val scanner = Robolectric.buildActivity(VehicleQrScannerActivity::class.java, started).create().get()
            // Collects every Button in the view tree depth first. single then requires exactly one
            // with the text Close.
            fun buttons(view: android.view.View): List<Button> = when (view) {
                is Button -> listOf(view)
                is android.view.ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
                else -> emptyList()
            }
            buttons(scanner.window.decorView).single { it.text == "Close" }.performClick()
            assertTrue(scanner.isFinishing)
            // Closing the scanner finishes it with RESULT_CANCELED, so no QR text goes back to the
            // login screen.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        }
    }
}
