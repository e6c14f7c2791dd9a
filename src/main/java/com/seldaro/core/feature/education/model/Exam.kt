/*
 * Describes an exam as a serializable record; every field has a default, so input lacking fields
 * still decodes.
 */
package com.seldaro.core.feature.education.model

import com.seldaro.core.extension.BaseDataClass
import kotlin.time.Clock
import kotlinx.serialization.Serializable

@Serializable
data class Exam(
    val name: String = "",
    val businessId: String = "",
    val schoolId: String = "",
    val classId: String = "",
    val subjectId: String = "",
    val examDate: Long = Clock.System.now().epochSeconds,
    val duration: Int = 0,
    val totalMarks: Double = 100.0,
    val passingMarks: Double = 33.0,
    val description: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass()
