/*
 * Five states a compute node can report, serialized by constant name.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
enum class ComputeNodeStatus {
    ONLINE,
    OFFLINE,
    BUSY,
    DRAINING,
    PAUSED
}
