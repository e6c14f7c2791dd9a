/*
 * Describes one named tool parameter; unset fields default to an optional, undescribed string.
 */
package com.seldaro.ai.packs

import kotlinx.serialization.Serializable

@Serializable
data class PackParamSpec(
    val name: String,
    val type: String = "string",
    val required: Boolean = false,
    val description: String = "",
)
