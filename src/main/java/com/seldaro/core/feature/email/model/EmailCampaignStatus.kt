package com.seldaro.core.feature.email.model

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming one breaks values already stored or sent.
 */
@Serializable
enum class EmailCampaignStatus {
    DRAFT,        // Campaign is being drafted
    SCHEDULED,    // Campaign is scheduled for sending
    SENDING,      // Campaign is currently being sent
    SENT,         // Campaign has been sent
    PAUSED,       // Campaign sending is paused
    CANCELLED     // Campaign was cancelled
}
