/*
 * Models a single-device update reply; absent fields decode as empty strings, and the payload as
 * null.
 */
package com.seldaro.core.feature.device.network

import com.seldaro.core.feature.device.model.Device
import kotlinx.serialization.Serializable

@Serializable
data class DeviceUpdateResponse(
    val status: String = "",
    val message: String = "",
    val payload: Device? = null
)
