/*
 * Serializable device-creation reply; a default on every field lets JSON lacking those keys still
 * decode.
 */
package com.seldaro.core.feature.device.network

import com.seldaro.core.feature.device.model.Device
import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceCreateResponse(
    val status: String = "",
    val message: String = "",
    val payload: Device? = null
)
