/*
 * Skill categories; Volunteer stores their names as strings, defaulting to FirstAid.
 */
package com.example.onehealth.charity

enum class VolunteerSkill { Driver, FirstAid, Nurse, Doctor, BloodDonor, Rescue, Other }
