package com.example.onehealth.notifications

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import com.example.onehealth.R
import com.example.onehealth.core.network.ServerConfig

object PopupAlertSound {

    data class Handle(
        val mediaPlayer: MediaPlayer? = null,
        val ringtone: Ringtone? = null
    ) {
        // The bundled siren that replaced a remote stream after this handle was returned.
        var fallback: Handle? = null

        fun stop() {
            runCatching { mediaPlayer?.stop() }
            runCatching { mediaPlayer?.release() }
            runCatching { ringtone?.stop() }
            fallback?.stop()
        }
    }

    private fun alarmAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    fun earthquake(context: Context): Handle = local(context, R.raw.earthquake_alarm)

    fun request(context: Context): Handle = local(context, R.raw.emergency_alarm_siren)

    fun generic(context: Context): Handle = defaultAlarm(context)

    fun remoteOrRequestFallback(context: Context, rawPath: String): Handle {
        val url = resolveUrl(context, rawPath)
        if (url.isBlank()) return request(context)

        val player = MediaPlayer()
        val handle = Handle(mediaPlayer = player)
        return runCatching {
            player.apply {
                setAudioAttributes(alarmAttributes())
                setDataSource(url)
                isLooping = false
                setOnPreparedListener { start() }
                // If the remote stream fails, release it and play the bundled siren instead.
                setOnErrorListener { mp, _, _ ->
                    runCatching { mp.stop() }
                    runCatching { mp.release() }
                    handle.fallback = request(context)
                    true
                }
                prepareAsync()
            }.let { handle }
        }.getOrElse { player.release(); request(context) }
    }

    fun resolveUrl(context: Context, rawPath: String): String {
        val value = rawPath.trim()
        if (value.isBlank()) return ""
        if (value.startsWith("https://", true) || value.startsWith("http://", true)) return value
        return ServerConfig.url(context).trimEnd('/') + "/" + value.trimStart('/')
    }

    private fun local(context: Context, resId: Int): Handle =
        runCatching {
            val uri = Uri.parse("android.resource://${context.packageName}/$resId")
            MediaPlayer().apply {
                setAudioAttributes(alarmAttributes())
                setDataSource(context, uri)
                isLooping = false
                setOnPreparedListener { start() }
                prepareAsync()
            }.let { Handle(mediaPlayer = it) }
        }.getOrElse { defaultAlarm(context) }

    private fun defaultAlarm(context: Context): Handle =
        runCatching {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(context, uri)?.also { it.play() }?.let { Handle(ringtone = it) } ?: Handle()
        }.getOrElse { Handle() }
}
