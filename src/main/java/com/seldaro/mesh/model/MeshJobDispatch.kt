/*
 * Serializes a requester_id together with an InferenceRequestEnvelope; neither field has a
 * default, so decoding requires both.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeshJobDispatch(
    @SerialName("requester_id") val requesterId: String,
    val request: InferenceRequestEnvelope
)
