/*
 * Decodes a deployment list reply, where missing fields default to empty strings or an empty list.
 */
package com.seldaro.core.feature.hosting.network

import com.seldaro.core.feature.hosting.model.Deployment
import kotlinx.serialization.Serializable

@Serializable
data class DeploymentListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Deployment> = emptyList(),
)
