/*
 * Serializable reply with a numeric status and a message; defaults let decoding succeed when
 * either field is missing.
 */
package com.seldaro.core.feature.meetup.network

import kotlinx.serialization.Serializable

@Serializable
data class ConnectResponse(
    val status: Int = 0,
    val message: String = "",
)
