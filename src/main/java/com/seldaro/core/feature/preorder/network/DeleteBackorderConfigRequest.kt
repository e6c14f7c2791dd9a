/*
 * Serializable request body whose one field, defaulted when absent during decoding, holds a
 * configuration identifier.
 */
package com.seldaro.core.feature.preorder.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteBackorderConfigRequest(
    val configId: String = "",
)
