package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

/**
 * Response wrapper carrying a `status` (default `""`), an optional `message`
 * and an optional `payload` list of [ClassItem].
 */
@Serializable
data class SchoolClassesResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<ClassItem>? = null
)
