/*
 * Serializable response envelope carrying a status, an optional message and a possibly null
 * summary list.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class ClassStudentsResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<ClassStudentSummary>? = null
)
