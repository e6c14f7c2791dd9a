package com.seldaro.core.feature.call.model

import kotlinx.serialization.Serializable

/**
 * Payload of the ICE servers endpoint.
 */
@Serializable
data class IceServerBundle(
    val iceServers: List<IceServer> = emptyList(),
)
