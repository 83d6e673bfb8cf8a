/*
 * Stores accessibility settings in a private SharedPreferences file and reads them back as an
 * AccessibilityState snapshot. Writes use apply, which updates the in-memory values at once and
 * saves to disk in the background, so a state() call made right after a write already sees it.
 */
package com.example.onehealth.accessibility

import android.content.Context

class AccessibilityPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("onehealth_accessibility", Context.MODE_PRIVATE)

    /**
     * Each flag defaults to false except haptic feedback, which defaults to true; a missing or
     * blank language becomes "my".
     */
    fun state(): AccessibilityState = AccessibilityState(
        enabled = prefs.getBoolean(KEY_ACCESSIBILITY_ENABLED, false),
        voiceGuidance = prefs.getBoolean(KEY_VOICE_GUIDANCE, false),
        readAloud = prefs.getBoolean(KEY_READ_ALOUD, false),
        speakNotifications = prefs.getBoolean(KEY_SPEAK_NOTIFICATIONS, false),
        hapticFeedback = prefs.getBoolean(KEY_HAPTIC_FEEDBACK, true),
        lowVision = prefs.getBoolean(KEY_LOW_VISION, false),
        highContrast = prefs.getBoolean(KEY_HIGH_CONTRAST, false),
        offlineGuidance = prefs.getBoolean(KEY_OFFLINE_GUIDANCE, false),
        voiceLanguage = prefs.getString(KEY_VOICE_LANGUAGE, "my").orEmpty().ifBlank { "my" },
    )

    /**
     * Any key is accepted; it must match one of the stored key strings, such as "voice_guidance",
     * for state() to reflect it.
     */
    fun setBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun setVoiceLanguage(value: String) {
        prefs.edit().putString(KEY_VOICE_LANGUAGE, value).apply()
    }

    fun isEnabled(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    private companion object {
        const val KEY_ACCESSIBILITY_ENABLED = "enabled"
        const val KEY_VOICE_GUIDANCE = "voice_guidance"
        const val KEY_READ_ALOUD = "read_aloud"
        const val KEY_SPEAK_NOTIFICATIONS = "speak_notifications"
        const val KEY_HAPTIC_FEEDBACK = "haptic_feedback"
        const val KEY_LOW_VISION = "low_vision"
        const val KEY_HIGH_CONTRAST = "high_contrast"
        const val KEY_OFFLINE_GUIDANCE = "offline_guidance"
        const val KEY_VOICE_LANGUAGE = "voice_language"
    }
}
