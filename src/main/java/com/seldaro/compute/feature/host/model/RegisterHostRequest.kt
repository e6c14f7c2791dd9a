/*
 * Serializable host registration body with display name, country, region, contact email and payout
 * details; every field defaults to an empty string.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterHostRequest(
    val displayName: String = "",
    val country: String = "",
    val region: String = "",
    val contactEmail: String = "",
    val payoutMethod: String = "",
    val payoutAddress: String = "",
)
