package com.seldaro.core.feature.call.model

import kotlinx.serialization.Serializable

/**
 * One ICE (STUN/TURN) server entry. username and credential are present only for TURN servers.
 */
@Serializable
data class IceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
