/*
 * Serializable record of five optional fields, each defaulting to null, so a JSON object missing
 * any key still decodes.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GpuLeaseHolder(
    @SerialName("holder_pid") val holderPid: Long? = null,
    val job: String? = null,
    @SerialName("home") val home: String? = null,
    val user: String? = null,
    val since: String? = null,
)
