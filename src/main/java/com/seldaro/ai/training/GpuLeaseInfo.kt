/*
 * Serializable GPU lease record whose fields all default to null, so JSON lacking any key still
 * decodes.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GpuLeaseInfo(
    val path: String? = null,
    val scope: String? = null,
    val shared: Boolean? = null,
    @SerialName("held_by") val heldBy: GpuLeaseHolder? = null
)
