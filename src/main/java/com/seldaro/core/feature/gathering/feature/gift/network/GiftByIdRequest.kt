/*
 * Serializable request body carrying a single gift id, defaulting to empty.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import kotlinx.serialization.Serializable

@Serializable
data class GiftByIdRequest(val id: String = "")
