/*
 * Serializable request to submit from a template; absent fields default to priority 5 and to empty
 * parameter values and tags.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
data class SubmitFromTemplateRequest(
    val templateId: String = "",
    val parameterValues: Map<String, String> = emptyMap(),
    val priority: Int = 5,
    val tags: List<String> = emptyList()
)
