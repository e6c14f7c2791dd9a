/*
 * Serializable request body naming the single template to install by its id.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
data class InstallComputeTemplateRequest(
    val templateId: String = ""
)
