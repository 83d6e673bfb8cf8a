package com.example.onehealth.emergency

import com.example.onehealth.notifications.TeamIncomingAlerts
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

/** The app's push receiver: a team request's push goes to TeamIncomingAlerts, which checks it and alerts the team. */
class TeamPushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        runBlocking {
            TeamIncomingAlerts.receivePush(applicationContext, data["title"].orEmpty(), data["body"].orEmpty(), data["eventId"].orEmpty(), data["requestId"].orEmpty())
        }
    }
}
