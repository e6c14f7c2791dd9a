/*
 * Serializable reply to a heartbeat, holding a status string and a message.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val status: String = "",
    val message: String = "",
)
