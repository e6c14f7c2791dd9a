/*
 * Holds a serializable grade record with a marks range defaulting to 0.0 through 100.0, a display
 * order and an Int isDeleted field.
 */
package com.seldaro.core.feature.education.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding with kotlinx.serialization accepts input that omits
 * any key.
 */
@Serializable
data class Grade(
    val name: String = "",
    val businessId: String = "",
    val description: String = "",
    val minimumMarks: Double = 0.0,
    val maximumMarks: Double = 100.0,
    val displayOrder: Int = 0,
    val isDeleted: Int = 0
) : BaseDataClass()
