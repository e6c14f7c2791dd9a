/*
 * Serializable status and message pair; fields missing from the input take their defaults.
 */
package com.seldaro.communication.call.network

import kotlinx.serialization.Serializable

@Serializable
internal data class CallAckResponse(
    val status: String = "",
    val message: String = ""
)
