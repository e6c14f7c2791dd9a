/*
 * Serializable request body that carries one variant group id; a missing field decodes to its
 * default.
 */
package com.seldaro.core.feature.variant.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteVariantGroupRequest(
    val id: String = ""
)
