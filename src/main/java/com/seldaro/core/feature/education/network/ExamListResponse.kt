package com.seldaro.core.feature.education.network

import com.seldaro.core.feature.education.model.Exam
import kotlinx.serialization.Serializable

/** Response envelope carrying a list of exams. */
@Serializable
data class ExamListResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: List<Exam> = emptyList(),
)
