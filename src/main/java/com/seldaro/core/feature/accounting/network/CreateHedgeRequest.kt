/*
 * Serializable request body for creating a hedge that pairs a hedged item with a hedging
 * instrument.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Under default Json settings, a hedgeRatio left at 1.0 is not encoded.
 */
@Serializable
data class CreateHedgeRequest(
    val businessId: String,
    val name: String,
    val hedgeType: String,
    val hedgedItemId: String,
    val hedgedItemType: String,
    val hedgingInstrumentId: String,
    val hedgingInstrumentType: String,
    val hedgeRatio: Double = 1.0,

)
