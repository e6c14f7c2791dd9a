/*
 * Serializable envelope for a gift list reply, holding status, message and event strings plus Gift
 * items.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import com.seldaro.core.feature.gathering.feature.gift.model.Gift
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the reply deserialize to empty values.
 */
@Serializable
data class GiftListResponse(
    val status: String   = "",
    val message: String  = "",
    val event: String    = "",
    val payload: List<Gift> = emptyList(),
)
