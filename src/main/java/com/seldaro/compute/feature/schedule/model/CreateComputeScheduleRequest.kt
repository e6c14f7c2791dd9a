/*
 * Carries the fields needed to create a compute schedule; every field has a default, so
 * kotlinx.serialization can decode input that omits any key.
 */
package com.seldaro.compute.feature.schedule.model

import kotlinx.serialization.Serializable

/**
 * Most fields default to empty, so an omitted value looks the same as one sent empty.
 */
@Serializable
data class CreateComputeScheduleRequest(
    val name: String = "",
    val description: String = "",
    val cronExpression: String = "",
    val timezone: String = "UTC",
    val templateId: String = "",
    val parameterValues: Map<String, String> = emptyMap(),
    val jobType: String = "COMMAND",
    val command: String = "",
    val args: List<String> = emptyList(),
    val dockerImage: String = "",
    val env: Map<String, String> = emptyMap(),
    val priority: Int = 5,
    val labels: List<String> = emptyList(),
)
