package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

/**
 * A compute template as the server returns it, in the own list and in the marketplace. kind names
 * what payloadJson carries (for example an agent or a pack); payloadJson is null when nothing is
 * published. Every field has a default, so absent keys still decode.
 */
@Serializable
data class ComputeTemplate(
    val templateId: String = "",
    val name: String = "",
    val description: String = "",
    val kind: String = "",
    val payloadJson: String? = null,
    val isBuiltin: Boolean = false,
    val reviewStatus: String = "",
    val installCount: Long = 0,
    val publishedAt: String? = null,
    val updatedAt: String = "",
)
