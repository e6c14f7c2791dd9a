package com.seldaro.communication.task.viewModel

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.TaskStatus

// ─── TaskFilter — pure matching logic ───────────────────────────────────────
//
// Task list filter with client-side row matching.
data class TaskFilter(
    val statuses: List<TaskStatus> = emptyList(),
    val projectId: String = "",
    val parentTaskId: String = "",
    val businessId: String = "",
    val scope: String = "",
) {
    /** Comma-separated distinct status values. */
    internal val statusCsv: String get() = statuses.distinct().joinToString(",") { it.value }

    /** Personal mode = `projectId`, `parentTaskId` and `businessId` all blank. */
    internal val isPersonal: Boolean get() = projectId.isBlank() && parentTaskId.isBlank() && businessId.isBlank()

    /** Default unfiltered state — personal, no statuses, scope "ALL". */
    internal val isDefault: Boolean
        get() = isPersonal && statuses.isEmpty() && normalizedScope == "ALL"

    /** Wire `scope` value — empty string for "ALL". */
    internal val wireScope: String get() = normalizedScope.takeIf { it != "ALL" } ?: ""

    /** Normalised selected scope: ALL | OWNED | ASSIGNED. */
    internal val normalizedScope: String
        get() = when (scope.trim().uppercase()) {
            "OWNED" -> "OWNED"
            "ASSIGNED" -> "ASSIGNED"
            else -> "ALL"
        }

    /** True when both filters select the same list, ignoring status order and duplicates. */
    internal fun sameListAs(other: TaskFilter): Boolean =
        statuses.toSet() == other.statuses.toSet() &&
            projectId == other.projectId &&
            parentTaskId == other.parentTaskId &&
            businessId == other.businessId &&
            normalizedScope == other.normalizedScope

    /** Client-side row matcher. */
    internal fun matches(task: SeldaroTask, userId: String): Boolean {
        // Deleted rows never match, whatever the other fields say.
        if (task.isDeleted == 1) return false
        if (!matchesFields(task)) return false
        // Scope applies only in personal mode: once any project, parent or business id is set,
        // ownership is not checked and scope is ignored.
        if (!isPersonal) return true
        return matchesScope(task, userId)
    }

    private fun matchesFields(task: SeldaroTask): Boolean {
        // An empty status list or a blank id places no constraint on that field.
        if (statuses.isNotEmpty() && task.status !in statuses) return false
        if (projectId.isNotBlank() && task.projectId != projectId) return false
        if (parentTaskId.isNotBlank() && task.parentTaskId != parentTaskId) return false
        if (businessId.isNotBlank() && task.businessId != businessId) return false
        return true
    }

    private fun matchesScope(task: SeldaroTask, userId: String): Boolean {
        // With no user id, personal mode matches nothing rather than everything.
        if (userId.isBlank()) return false
        // Scope is normalised first, so " owned " checks assignedBy only, while an unknown value
        // such as "mine" falls back to ALL, matching either side.
        return when (normalizedScope) {
            "OWNED" -> task.assignedBy == userId
            "ASSIGNED" -> task.assignedTo == userId
            else -> task.assignedBy == userId || task.assignedTo == userId
        }
    }
}
