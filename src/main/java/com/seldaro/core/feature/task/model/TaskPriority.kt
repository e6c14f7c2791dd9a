/*
 * Three serializable priority levels, each with a value string equal to its name.
 */
package com.seldaro.core.feature.task.model

import kotlinx.serialization.Serializable

@Serializable
enum class TaskPriority(val value: String) {
    LOW("LOW"),
    MEDIUM("MEDIUM"),
    HIGH("HIGH")
}
