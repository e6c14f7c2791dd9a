/*
 * Serializable reply with status and message text plus an optional Device payload.
 */
package com.seldaro.core.feature.device.network

import com.seldaro.core.feature.device.model.Device
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when any field is absent.
 */
@Serializable
data class DeviceDeleteResponse(
    val status: String = "",
    val message: String = "",
    val payload: Device? = null
)
