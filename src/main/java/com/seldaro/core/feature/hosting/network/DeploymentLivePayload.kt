/*
 * Holds a deployment id, environment and URL, and absent fields decode as empty strings.
 */
package com.seldaro.core.feature.hosting.network

import kotlinx.serialization.Serializable

@Serializable
data class DeploymentLivePayload(
    val deploymentId: String = "",
    val env: String = "",
    val url: String = "",
)
