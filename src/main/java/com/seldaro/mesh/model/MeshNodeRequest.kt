/*
 * Bundles an inference request with its routing policy, which takes its default value when absent.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.Serializable

@Serializable
data class MeshNodeRequest(
    val request: InferenceRequestEnvelope,
    val policy: MeshRoutingPolicy = MeshRoutingPolicy(),
)
