package com.seldaro.core.feature.education.network

import com.seldaro.core.feature.education.model.Exam
import kotlinx.serialization.Serializable

/** Response envelope carrying a single exam, which may be absent. */
@Serializable
data class ExamResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: Exam? = null,
)
