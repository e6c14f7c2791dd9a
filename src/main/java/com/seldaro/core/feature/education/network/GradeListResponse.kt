/*
 * Serializable grade-list reply; any missing keys decode to status "SUCCESS", an empty message and
 * an empty grade list.
 */
package com.seldaro.core.feature.education.network

import com.seldaro.core.feature.education.model.Grade
import kotlinx.serialization.Serializable

@Serializable
data class GradeListResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: List<Grade> = emptyList()
)
