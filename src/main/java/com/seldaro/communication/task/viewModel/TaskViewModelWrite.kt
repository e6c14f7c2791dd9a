package com.seldaro.communication.task.viewModel

import com.seldaro.communication.task.repository.WriteTicket
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.log.SeldaroLogger

import kotlin.jvm.internal.Ref

/**
 * Confirmation tail for a write: while [ticket] is still current, sends its confirmed task,
 * then either fails the ticket or folds the server-confirmed task into state (selecting it
 * when [select] is set), persists it, and reports the outcome to [onResult]. [onResult]
 * receives `null` when the write does not land. [settled] is set once the write has settled.
 */
internal suspend fun TaskViewModel.writeAndPersist(
    ticket: WriteTicket,
    send: suspend (SeldaroTask) -> TaskResponse,
    select: Boolean,
    settled: Ref.BooleanRef, // set true once the write has settled
    onResult: (SeldaroTask?) -> Unit,
    taskId: String,
    failure: String?,
) {
    // A stale ticket skips the send entirely and drops into the failure branch, so a superseded
    // write never reaches the network.
    val task = if (repository.isCurrent(ticket)) {
        send(repository.confirmedFor(ticket)).payload?.task
    } else null

    if (task == null || repository.completeWrite(ticket, task, select) == null) {
        // network error / alternate outcome / caller is stale: nothing lands.
        repository.failWrite(ticket)
        settled.element = true
        if (task == null) SeldaroLogger.e("TaskViewModel", "write failed for taskId=$taskId")
        // The error is shown only when the send itself failed on a still-current ticket; stale or
        // rejected writes stay silent.
        if (failure != null && task == null && repository.isCurrent(ticket)) _error.value = failure
        onResult(null)
        return
    }
    // Set before persisting, so waiters see the write settled while persist is still running.
    settled.element = true
    persist(listOf(task))
    onResult(task)
}
