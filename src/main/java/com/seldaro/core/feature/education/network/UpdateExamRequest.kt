package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

// Exam DTOs
@Serializable
data class UpdateExamRequest(
    val id: String,
    val name: String,
    val businessId: String,
    val schoolId: String = "",
    val classId: String = "",
    val subjectId: String = "",
    val examDate: Long,
    val duration: Int? = null,
    val totalMarks: Double? = null,
    val passingMarks: Double? = null,
    val description: String = "",
    val isDeleted: Int? = null
)
