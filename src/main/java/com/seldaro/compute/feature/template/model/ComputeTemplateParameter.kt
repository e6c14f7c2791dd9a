/*
 * Describes one template input parameter. Every field has a default, so decoding works when fields
 * are absent, and type falls back to "string".
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
data class ComputeTemplateParameter(
    val key: String = "",
    val label: String = "",
    val description: String = "",
    val type: String = "string",
    val defaultValue: String = "",
    val required: Boolean = false,
    val options: List<String> = emptyList(),
)
