/*
 * Compile-time string constants holding task field names in camelCase, such as projectId and
 * parentTaskId, matching the serialized property names.
 */
package com.seldaro.core.feature.task.network

object TaskClearField {
    const val DESCRIPTION = "description"
    const val DUE_DATE = "dueDate"
    const val START_DATE = "startDate"
    const val ASSIGNED_TO = "assignedTo"
    const val PROJECT_ID = "projectId"
    const val PARENT_TASK_ID = "parentTaskId"
    const val SUBTASKS = "subtasks"
}
