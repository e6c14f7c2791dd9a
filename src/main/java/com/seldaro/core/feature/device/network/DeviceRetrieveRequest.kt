/*
 * Serializable request in which only userId is required; the other three fields default to empty
 * strings when omitted.
 */
package com.seldaro.core.feature.device.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRetrieveRequest(
    val userId: String,
    val businessId: String = "",
    val deviceId: String = "",
    val fcmToken: String = ""
)
