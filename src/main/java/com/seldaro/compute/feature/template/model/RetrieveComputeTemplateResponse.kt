/*
 * Serializable reply with status and message strings and an optional template payload, which is
 * null when absent.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveComputeTemplateResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeTemplate? = null
)
