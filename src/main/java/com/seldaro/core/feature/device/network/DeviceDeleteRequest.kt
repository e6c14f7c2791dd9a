/*
 * Serializable device-deletion request that requires userId and businessId, while callers may omit
 * deviceId.
 */
package com.seldaro.core.feature.device.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceDeleteRequest(
    val userId: String,
    val businessId: String,
    val deviceId: String = "",
)
