/*
 * Deserializable deployment-live reply; fields absent from the input fall back to empty strings or
 * a null payload.
 */
package com.seldaro.core.feature.hosting.network

import kotlinx.serialization.Serializable

@Serializable
data class DeploymentLiveResponse(
    val status: String = "",
    val message: String = "",
    val payload: DeploymentLivePayload? = null,
)
