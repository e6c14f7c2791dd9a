package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

/**
 * Request payload for retrieving exams
 */
@Serializable
data class RetrieveExamRequest(
    val businessId: String,
    val examId: String? = null,
    val schoolId: String? = null,
    val classId: String? = null
)
