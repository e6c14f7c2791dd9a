/*
 * Holds user, business and country identifiers, plus optional contact and device fields, as a
 * serializable request body.
 */
package com.seldaro.core.feature.businessConfig.network

import kotlinx.serialization.Serializable

/**
 * Optional fields default to empty strings, so callers need supply only the three leading
 * identifiers.
 */
@Serializable
data class CreateBusinessConfigRequest(
    val userId: String,
    val businessId: String,
    val countryCode: String,
    val name: String = "",
    val dialCode: String = "",
    val mobile: String = "",
    val emailId: String = "",
    val barCode: String = "",
    val deviceId: String = "",
)
