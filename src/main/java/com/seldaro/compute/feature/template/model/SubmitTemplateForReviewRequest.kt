/*
 * Serializable request body carrying one template id, whose key may be absent when decoding.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
data class SubmitTemplateForReviewRequest(
    val templateId: String = "",
)
