package com.seldaro.communication.task.viewModel

import com.seldaro.core.extension.preserveBaseExact
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.TaskStatus

import kotlinx.coroutines.CompletableDeferred

/** Bridges a callback-style [block] to a suspend call returning the value passed to its callback. */
internal suspend fun <T> call(
    block: suspend ((T) -> Unit) -> Unit,
): T = CompletableDeferred<T>().also { block { v -> it.complete(v) } }.await()

private const val TAG = "TaskViewModel"

/**
 * Poll interval while waiting for a user id. With the 5000 ms cap, that is at most 100 checks.
 */
private const val USER_ID_POLL_MILLIS = 50L

/** Upper bound on waiting for a user id. */
private const val USER_ID_WAIT_MILLIS = 5000L

/** Task fields that can be cleared. */
internal val CLEARABLE_FIELDS = setOf(
    "description",
    "dueDate",
    "startDate",
    "assignedTo",
    "projectId",
    "parentTaskId",
    "subtasks",
)

/** Default page size. */
const val TASK_PAGE_SIZE = 100

// ── Pure helpers ─────────────────────────────────────────────────────────────

internal fun SeldaroTask.withSubtasks(subtasks: List<SubTask>): SeldaroTask =
    copy(subtasks = subtasks).preserveBaseExact(this)

/** Applies [change] to the subtask with [subtaskId], leaving the others as they are. */
internal fun SeldaroTask.mapSubtask(subtaskId: String, change: (SubTask) -> SubTask): SeldaroTask =
    withSubtasks(subtasks.map { if (it.id == subtaskId) change(it) else it })

internal fun SubTask.completed(done: Boolean): SubTask = copy(
    isCompleted = done,
    status = if (done) TaskStatus.COMPLETED
    else if (status == TaskStatus.COMPLETED) TaskStatus.TODO else status,
)
