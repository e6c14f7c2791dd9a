/*
 * Serializable exam entry; every field has a default, so absent JSON keys still decode.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class ClassStudentSummary(
    val examId: String = "",
    val name: String = "",
    val subjectId: String = "",
    val totalMarks: Double = 0.0,
    val passingMarks: Double = 0.0
)
