/*
 * Decodes a single check-in reply; payload stays null when the reply carries no check-in.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.CheckIn
import kotlinx.serialization.Serializable

@Serializable
data class CheckInResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: CheckIn? = null,
)
