/*
 * Holds one sample's text for a prompt and variant, with optional tokens.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JobSample(
    @SerialName("prompt_id") val promptId: String,
    val variant: String,
    val text: String,
    val tokens: Long? = null,
)
