/*
 * Carries gift payment details as a serializable data class, with every property defaulted so an
 * instance can be built empty.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import kotlinx.serialization.Serializable

/**
 * With all properties defaulted, decoding accepts missing keys, and encoding skips default-valued
 * properties unless the Json instance sets encodeDefaults.
 */
@Serializable
data class InitiateGiftRequest(
    val gatheringId: String = "",
    val recipient: String = "COUPLE",
    val amount: Long = 0,
    val currency: String = "INR",
    val senderName: String = "",
    val isAnonymous: Boolean = false,
    val cardTemplateId: String = "",
    val message: String = "",
    val preferredGateway: String = "",
)
