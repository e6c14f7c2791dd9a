/*
 * Serializable template-list response; absent status, message or payload fields decode as empty
 * defaults.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
data class ListComputeTemplatesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeTemplate> = emptyList(),
)
