/*
 * A serializable record of one training job output; only kind and path are required, the other
 * properties default to null.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only registeredModelId is renamed, to the snake_case key registered_model_id.
 */
@Serializable
data class JobArtifact(
    val kind: String, val variant: String? = null,
    val path: String, val sha256: String? = null,
    val bytes: Long? = null,
    @SerialName("registered_model_id") val registeredModelId: String? = null,
    val verification: String? = null,
)
