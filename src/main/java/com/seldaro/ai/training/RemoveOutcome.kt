/*
 * Serializable removal result: a success flag, an optional code and message, and loadedBy stored
 * under the JSON key loaded_by.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoveOutcome(
    val removed: Boolean,
    val code: String? = null,
    val message: String? = null,
    @SerialName("loaded_by") val loadedBy: String? = null,
)
