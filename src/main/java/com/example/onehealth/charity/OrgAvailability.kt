/*
 * The four availability states an organisation can be in.
 */
package com.example.onehealth.charity

enum class OrgAvailability {
    OpenNow, Available, Busy, Offline
}
