/*
 * Serializable envelope for a single BackorderConfig; status and message default to empty and
 * payload to null when missing from decoded input.
 */
package com.seldaro.core.feature.preorder.network

import com.seldaro.core.feature.preorder.model.BackorderConfig
import kotlinx.serialization.Serializable

@Serializable
data class BackorderConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: BackorderConfig? = null
)
