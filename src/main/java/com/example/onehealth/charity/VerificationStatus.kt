/*
 * The five verification states, declared in order from Draft to Rejected.
 */
package com.example.onehealth.charity

enum class VerificationStatus {
    Draft, Submitted, UnderReview, Approved, Rejected
}
