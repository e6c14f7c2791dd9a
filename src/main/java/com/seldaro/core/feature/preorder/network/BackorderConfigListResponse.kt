/*
 * Serializable envelope carrying a status, a message and an optional list of BackorderConfig, with
 * empty strings and null used when fields are absent.
 */
package com.seldaro.core.feature.preorder.network

import com.seldaro.core.feature.preorder.model.BackorderConfig
import kotlinx.serialization.Serializable

@Serializable
data class BackorderConfigListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<BackorderConfig>? = null
)
