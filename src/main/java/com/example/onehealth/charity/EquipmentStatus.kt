/*
 * Equipment states are written to JSON by name, so renaming a constant makes older saved records
 * read back as Available.
 */
package com.example.onehealth.charity

enum class EquipmentStatus {
    Available, InUse, OutOfService
}
