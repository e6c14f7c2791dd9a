package com.seldaro.communication.task.viewModel

import com.seldaro.communication.task.repository.WriteTicket
import com.seldaro.core.log.SeldaroLogger
import kotlin.jvm.internal.Ref

/**
 * The body of a task delete: sends the request while [ticket] is still
 * current, marks the write as [settled], then applies or fails the write
 * and reports the outcome to [onResult].
 *
 * @property viewModel The [TaskViewModel] whose repository and cache this block operates on.
 * @property ticket The [WriteTicket] of this delete.
 * @property settled Set once the request has resolved.
 * @property id The id of the task being deleted.
 * @property onResult Invoked once with whether the delete succeeded.
 */
class DeleteTaskBlock(
    private val viewModel: TaskViewModel,
    private val ticket: WriteTicket,
    private val settled: Ref.BooleanRef,
    private val id: String,
    private val onResult: (Boolean) -> Unit,
) {
    /** Runs the delete round-trip and its tail, then delivers [onResult]. */
    suspend operator fun invoke() {
        // A stale ticket skips the request and counts as a failed delete.
        val response = if (!viewModel.repository.isCurrent(ticket)) {
            null
        } else {
            call(DeleteTaskCall(viewModel, id)::invoke)
        }
        // Set on both paths, stale ticket included, before the write is failed or applied.
        settled.element = true
        if (response == null) {
            viewModel.repository.failWrite(ticket)
            SeldaroLogger.e("TaskViewModel", "delete: null response for id=$id")
            // Checked after failWrite, so the error surfaces only while this ticket is still
            // current.
            if (viewModel.repository.isCurrent(ticket)) {
                viewModel._error.value = "Failed to delete task"
            }
        } else {
            viewModel.repository.applyDeleted(id)
            viewModel.dropFromCache(id)
        }
        // Reached on every path, after the write has been failed or applied, so callers see the
        // settled state.
        onResult(response != null)
    }
}
