/*
 * Kinds of help, stored by name; unknown names read back as Ambulance.
 */
package com.example.onehealth.charity

enum class HelpRequestCategory {
    Ambulance, PatientTransport, DeceasedTransport, MedicineAssistance, HospitalFeeAssistance, FoodSupplies, DisasterRescue, Other
}
