/*
 * Holds a decoded reply with a status string, an optional message and optional SchoolExamSummary
 * entries.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when the status, message or payload keys are absent.
 */
@Serializable
data class SchoolStudentsResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<SchoolExamSummary>? = null
)
