/*
 * Serializable payload for creating a grade; only name and businessId are required, while
 * description, the 0.0 to 100.0 marks range and displayOrder 0 apply as defaults.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateGradeRequest(
    val name: String,
    val businessId: String,
    val description: String = "",
    val minimumMarks: Double = 0.0,
    val maximumMarks: Double = 100.0,
    val displayOrder: Int = 0
)
