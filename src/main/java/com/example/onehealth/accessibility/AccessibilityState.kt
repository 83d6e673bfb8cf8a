/*
 * Immutable snapshot of the accessibility settings, built by AccessibilityPreferences.state() from
 * stored values and their defaults.
 */
package com.example.onehealth.accessibility

data class AccessibilityState(
    val enabled: Boolean,
    val voiceGuidance: Boolean,
    val readAloud: Boolean,
    val speakNotifications: Boolean,
    val hapticFeedback: Boolean,
    val lowVision: Boolean,
    val highContrast: Boolean,
    val offlineGuidance: Boolean,
    val voiceLanguage: String,
)
