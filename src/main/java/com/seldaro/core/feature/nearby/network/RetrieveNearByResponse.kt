/*
 * Serializable reply to a nearby search, holding a status code, a message and the NearByUser
 * results.
 */
package com.seldaro.core.feature.nearby.network

import com.seldaro.core.feature.nearby.model.NearByUser
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode as 0, empty text or an empty
 * list.
 */
@Serializable
data class RetrieveNearByResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: List<NearByUser> = emptyList(),
)
