/*
 * Urgency levels, stored by name; unknown names read back as Urgent.
 */
package com.example.onehealth.charity

enum class HelpRequestUrgency {
    Normal, Urgent, Emergency
}
