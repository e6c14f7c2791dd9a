/*
 * Serializable class data whose fields fall back to empty strings or zero when absent.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class ClassInfoPayload(
    val classId: String = "",
    val totalExams: Int = 0,
    val schoolId: String = ""
)
