package com.seldaro.core.feature.task.model

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name; value duplicates it, so renaming breaks both.
 */
@Serializable
enum class TaskStatus(val value: String) {
    TODO("TODO"),
    IN_PROGRESS("IN_PROGRESS"),
    BLOCKED("BLOCKED"),
    ON_HOLD("ON_HOLD"),
    COMPLETED("COMPLETED"),
    CANCELLED("CANCELLED")
}
