/*
 * Serializable payload carrying a list of tasks, a count and a total.
 */
package com.seldaro.core.feature.task.network

import com.seldaro.core.feature.task.model.SeldaroTask
import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode as an empty list or zero.
 */
@Serializable
data class TaskListPayload(
    val tasks: List<SeldaroTask> = emptyList(),
    val count: Int = 0,
    val total: Long = 0,
)
