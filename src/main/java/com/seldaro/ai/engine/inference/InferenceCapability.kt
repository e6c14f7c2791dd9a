package com.seldaro.ai.engine.inference

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional inference capability block.
 *
 * - inProcess → in-process inference settings.
 * - sidecar → sidecar inference settings.
 *
 * All fields default to null; a build that doesn't use a block simply omits it.
 */
@Serializable
data class InferenceCapability(
    @SerialName("in_process")
    val inProcess: InProcessInference? = null,
    val sidecar: SidecarInference? = null,
)
