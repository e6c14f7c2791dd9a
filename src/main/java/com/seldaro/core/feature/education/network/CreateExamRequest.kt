/*
 * Serializable request body for creating an exam; only name, businessId and examDate must be
 * supplied, since every other field has a default.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

/**
 * With kotlinx's default settings, fields still equal to their defaults are left out of the
 * encoded JSON unless the Json instance sets encodeDefaults.
 */
@Serializable
data class CreateExamRequest(
    val name: String,
    val businessId: String,
    val schoolId: String = "",
    val classId: String = "",
    val subjectId: String = "",
    val examDate: Long,
    val duration: Int = 0,
    val totalMarks: Double = 100.0,
    val passingMarks: Double = 33.0,
    val description: String = "",
)
