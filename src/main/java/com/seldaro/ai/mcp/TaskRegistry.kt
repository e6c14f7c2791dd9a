/*
 * Keeps tasks in memory as a StateFlow list, so collectors see every change. enqueue appends a NEW
 * handle with a random id and a start time from the injected clock. complete and fail rewrite the
 * matching handle through transition, putting either the result or the failure reason into the
 * same result field.
 */
package com.seldaro.ai.mcp

import kotlin.time.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** In-process registry of tasks and their status transitions. */
class TaskRegistry(private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() }) {

    private val _tasks = MutableStateFlow<List<TaskHandle>>(emptyList())
    val tasks: StateFlow<List<TaskHandle>> = _tasks.asStateFlow()

    @OptIn(ExperimentalUuidApi::class)
    fun enqueue(kind: String): TaskHandle {
        val handle = TaskHandle(
            id = Uuid.random().toString(),
            kind = kind,
            status = TaskStatus.NEW,
            startedAtMs = nowMs(),
            result = null,
        )
        // update retries on a concurrent change, so appends racing from several threads are not
        // lost.
        _tasks.update { it + handle }
        return handle
    }

    fun complete(id: String, result: String) {
        transition(id) { it.copy(status = TaskStatus.DONE, result = result) }
    }

    fun fail(id: String, reason: String) {
        transition(id) { it.copy(status = TaskStatus.FAILED, result = reason) }
    }

    fun list(): List<TaskHandle> = _tasks.value

    private fun transition(id: String, mutate: (TaskHandle) -> TaskHandle) {
        // An id with no match yields an equal list, which StateFlow does not re-emit.
        _tasks.update { snapshot ->
            snapshot.map { current ->
                if (current.id == id) mutate(current) else current
            }
        }
    }
}
