/*
 * Holds one marketplace host's profile, payout details and running totals, with every field
 * defaulted to empty or zero so an instance can be built without arguments.
 */
package com.seldaro.compute.feature.host.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Kotlinx serialization skips properties that equal their defaults unless the encoder sets
 * encodeDefaults, so empty strings and zero counts may be missing from encoded output.
 */
@Serializable
data class MarketplaceHost(
    val hostId: String = "",
    val userId: String = "",
    val displayName: String = "",
    val country: String = "",
    val region: String = "",
    val contactEmail: String = "",
    val payoutMethod: String = "",
    val payoutAddress: String = "",
    val verified: Boolean = false,
    val trustScore: Double = 0.0,
    val totalListings: Int = 0,
    val totalJobsRun: Long = 0,
    val totalEarnings: Long = 0,
    val isDeleted: Int = 0,
) : BaseDataClass()
