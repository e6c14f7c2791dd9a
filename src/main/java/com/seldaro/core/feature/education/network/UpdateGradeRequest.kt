/*
 * Holds a grade's fields for kotlinx.serialization; only id, name and businessId must be supplied.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

/**
 * Decoding fills any absent defaulted field with its default value.
 */
@Serializable
data class UpdateGradeRequest(
    val id: String,
    val name: String,
    val businessId: String,
    val description: String = "",
    val minimumMarks: Double? = null,
    val maximumMarks: Double? = null,
    val displayOrder: Int? = null,
    val isDeleted: Int? = null
)
