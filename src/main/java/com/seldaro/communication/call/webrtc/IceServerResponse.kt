package com.seldaro.communication.call.webrtc

import com.seldaro.core.feature.call.model.IceServerBundle
import kotlinx.serialization.Serializable

/**
 * Wrapper for the ICE servers endpoint response.
 */
@Serializable
internal data class IceServerResponse(
    val status: String = "",
    val message: String = "",
    val payload: IceServerBundle? = null,
)
