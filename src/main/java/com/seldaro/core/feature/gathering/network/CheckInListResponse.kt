/*
 * Decodes a check-in list reply; every field has a default, so absent keys still deserialize.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.CheckIn
import kotlinx.serialization.Serializable

@Serializable
data class CheckInListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<CheckIn> = emptyList(),
)
