/*
 * Checks how TeamIncomingAlerts.notifyIncoming posts an incoming team request as a system
 * notification under Robolectric. With POST_NOTIFICATIONS granted, the same request is posted
 * twice: the calls should return true and then false, and one notification should result, with its
 * channel, title, text and channel sound checked. With the permission denied, nothing should be
 * posted. Both tests read the result through the shadow of the app's NotificationManager.
 */
package com.example.onehealth

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.notifications.TeamIncomingAlerts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationDeliveryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun incomingTeamRequestIsPostedOnceOnTheEmergencyChannel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val request = JSONObject().put("id", "req-7").put("status", "Pending")
            .put("details", JSONObject().put("incidentType", "Road accident").put("patientName", "U Aung"))

        assertTrue(TeamIncomingAlerts.notifyIncoming(app, request))
        // A second call with the same request id returns false, so one request is posted only
        // once; single() below fails if two were posted.
        assertFalse(TeamIncomingAlerts.notifyIncoming(app, request))

        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("onehealth_emergency_requests", posted.channelId)
        assertEquals("Incoming Emergency Request", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Road accident · U Aung", posted.extras.getString(NotificationCompat.EXTRA_TEXT))
        // The channel's sound URI ends in the numeric id of the raw siren resource, so the check
        // compares against R.raw.emergency_alarm_siren and not a file name.
        assertTrue(manager.getNotificationChannel(posted.channelId).sound.toString().endsWith("/${R.raw.emergency_alarm_siren}"))
    }

    @Test
    fun nothingIsPostedWithoutTheNotificationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TeamIncomingAlerts.notifyIncoming(app, JSONObject().put("id", "req-8").put("status", "Pending"))
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
