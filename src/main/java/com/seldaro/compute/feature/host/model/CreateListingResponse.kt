/*
 * Status and message reply carrying an optional listing payload.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

/**
 * Defaults let any missing field still decode.
 */
@Serializable
data class CreateListingResponse(
    val status: String = "",
    val message: String = "",
    val payload: MarketplaceListing? = null,
)
