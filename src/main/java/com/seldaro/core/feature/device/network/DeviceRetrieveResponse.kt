/*
 * Models a device-list reply; absent fields decode as empty values, and list entries may be null.
 */
package com.seldaro.core.feature.device.network

import com.seldaro.core.feature.device.model.Device
import kotlinx.serialization.Serializable

@Serializable
data class DeviceRetrieveResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Device?> = emptyList()
)
