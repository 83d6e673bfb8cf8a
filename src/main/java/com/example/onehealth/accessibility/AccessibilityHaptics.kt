/*
 * Plays short vibration patterns as accessibility cues; each public cue passes a fixed timing
 * array to one private helper, which picks the vibrator and API by SDK level.
 */
package com.example.onehealth.accessibility

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object AccessibilityHaptics {
    fun success(context: Context) {
        // Off and on durations in milliseconds alternate: start now, buzz 60, pause 60, buzz 60.
        vibrate(context, longArrayOf(0, 60, 60, 60))
    }

    fun attention(context: Context) {
        vibrate(context, longArrayOf(0, 120, 80, 180))
    }

    fun navigation(context: Context) {
        vibrate(context, longArrayOf(0, 45, 45, 90))
    }

    private fun vibrate(context: Context, timings: LongArray) {
        // Failures, including a null VibratorManager, are swallowed so a cue never throws.
        runCatching {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)!!.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(timings, -1)
            }
        }
    }
}
