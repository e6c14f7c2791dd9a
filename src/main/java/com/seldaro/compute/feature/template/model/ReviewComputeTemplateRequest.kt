/*
 * Serializable review request whose absent fields default to an empty id, approve false and a null
 * note.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewComputeTemplateRequest(
    val templateId: String = "",
    val approve: Boolean = false,
    val note: String? = null
)
