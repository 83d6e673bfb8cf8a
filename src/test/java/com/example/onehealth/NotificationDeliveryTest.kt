package com.example.onehealth

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.notifications.PopupAlertSound
import com.example.onehealth.notifications.TeamIncomingAlerts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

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
        assertFalse(TeamIncomingAlerts.notifyIncoming(app, request))

        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("onehealth_emergency_requests", posted.channelId)
        assertEquals("Incoming Emergency Request", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Road accident · U Aung", posted.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertTrue(manager.getNotificationChannel(posted.channelId).sound.toString().endsWith("/${R.raw.emergency_alarm_siren}"))
    }

    @Test
    fun nothingIsPostedWithoutTheNotificationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TeamIncomingAlerts.notifyIncoming(app, JSONObject().put("id", "req-8").put("status", "Pending"))
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun aRemoteAlertSoundThatFailsToLoadStopsItsSirenWithIt() {
        val remote = "https://alerts.example/sounds/flood.mp3"
        val siren = Uri.parse("android.resource://${app.packageName}/${R.raw.emergency_alarm_siren}")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), ShadowMediaPlayer.MediaInfo())
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, siren), ShadowMediaPlayer.MediaInfo())
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }

        val handle = PopupAlertSound.remoteOrRequestFallback(app, remote)
        players.single().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertEquals(2, players.size)
        handle.stop()

        assertEquals(ShadowMediaPlayer.State.END, players[1].state)
    }
}
