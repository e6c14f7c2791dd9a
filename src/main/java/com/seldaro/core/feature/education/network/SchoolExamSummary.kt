/*
 * Holds one exam's identifiers and name as a serializable record.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as empty strings.
 */
@Serializable
data class SchoolExamSummary(
    val examId: String = "",
    val name: String = "",
    val classId: String = "",
    val subjectId: String = ""
)
