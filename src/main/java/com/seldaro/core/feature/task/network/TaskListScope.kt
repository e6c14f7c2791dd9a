package com.seldaro.core.feature.task.network

/**
 * Scope values for listing tasks.
 */
object TaskListScope {
    /**
     * Each value is a plain string equal to its constant's name.
     */
    const val ALL = "ALL"
    const val OWNED = "OWNED"
    const val ASSIGNED = "ASSIGNED"
}
