/*
 * Status-and-message reply; missing fields decode as empty strings.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class BaseNodeResponse(
    val status: String = "",
    val message: String = "",
)
