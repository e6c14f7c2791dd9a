/*
 * Models a reply carrying one gift; payload defaults to null, so a reply without it still decodes.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import com.seldaro.core.feature.gathering.feature.gift.model.Gift
import kotlinx.serialization.Serializable

@Serializable
data class GiftResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Gift? = null,
)
