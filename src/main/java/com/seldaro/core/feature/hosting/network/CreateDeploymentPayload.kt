/*
 * Serializable deployment data; absent fields default to an empty deploymentId and no
 * missingBlobs.
 */
package com.seldaro.core.feature.hosting.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateDeploymentPayload(
    val deploymentId: String = "",
    val missingBlobs: List<MissingBlob> = emptyList(),
)
