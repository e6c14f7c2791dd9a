/*
 * Models a serialized response envelope with a status string, an optional message and an optional
 * Platform payload, each defaulting when absent from the input.
 */
package com.seldaro.core.feature.platform.network

import com.seldaro.core.feature.platform.model.Platform
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PlatformResponse(
    @SerialName("status") val status: String = "",
    @SerialName("message") val message: String? = null,
    @SerialName("payload") val payload: Platform? = null,
)
