/*
 * Holds the JSON reply to a deployment request; every field has a default, so a reply missing any
 * key still decodes, with payload left null.
 */
package com.seldaro.core.feature.hosting.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateDeploymentResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("payload")
    val payload: CreateDeploymentPayload? = null
)
