/*
 * Serializable request carrying the template id to fetch; an omitted id decodes as empty.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveComputeTemplateRequest(
    val templateId: String = ""
)
