/*
 * Serializable wrapper pairing a status and an optional message with a nullable list of schedule
 * items.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class ClassScheduleResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<ClassScheduleItem>? = null
)
