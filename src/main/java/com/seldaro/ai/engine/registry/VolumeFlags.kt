package com.seldaro.ai.engine.registry

import kotlinx.serialization.Serializable

/**
 * Absent flags deserialize as false, so an empty record recommends no copy.
 */
@Serializable
data class VolumeFlags(
    val removable: Boolean = false,
    val network: Boolean = false,
) {
    // Copying is recommended when the volume is removable or on the network.
    val copyRecommended: Boolean get() = removable || network
}
