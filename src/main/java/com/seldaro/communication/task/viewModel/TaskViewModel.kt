package com.seldaro.communication.task.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.task.handler.TaskHandler
import com.seldaro.communication.task.network.ITaskNetwork
import com.seldaro.communication.task.network.TaskNetwork
import com.seldaro.communication.task.repository.TaskRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.core.feature.task.network.RetrieveTaskRequest
import com.seldaro.core.feature.task.network.TaskListResponse
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateTaskRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.task.TaskDatabaseTable
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * View model for the task list and task mutations: pages tasks from [ITaskNetwork], caches them in
 * [TaskDatabaseTable] and applies optimistic writes through [TaskRepository].
 */
public class TaskViewModel : AppViewModel() {

    /**
     * The repository is captured once, when the view model is built.
     */
    private val repository: TaskRepository = TaskHandler.shared().repository

    /**
     * The network is looked up on every access, not captured at construction.
     */
    internal val network: ITaskNetwork
        get() = TaskNetwork.shared()

    /** Supplies the signed-in user id; defaults to [AuthHandler]. */
    internal var userIdProvider: () -> String = { AuthHandler.shared().userId }

    /** How long [retrieve] waits for a user id before giving up. */
    internal var userIdWaitMillis: Long = 5_000L

    /** The loaded task list. */
    val allTasks: StateFlow<ArrayList<SeldaroTask>>
        get() = repository.allTasks

    /** The selected task; null when none. */
    val selectedTask: StateFlow<SeldaroTask?>
        get() = repository.selectedTask

    val searchQuery: StateFlow<String>
        get() = repository.searchQuery

    /** Total number of tasks the server reports for the current list. */
    val total: StateFlow<Long>
        get() = repository.total

    /** Whether the current list has more pages to load. */
    val hasMore: StateFlow<Boolean>
        get() = repository.hasMore

    private val _error = MutableStateFlow<String?>(null)
    public val error: StateFlow<String?> = _error.asStateFlow()

    public fun clearError() { _error.value = null }

    public fun retrieve() {
        retrieve(TaskFilter())
    }

    /**
     * Starts a new list for [filter] and loads its first page. Waits up to [userIdWaitMillis] for a
     * signed-in user and leaves the list unloaded if none arrives.
     */
    public fun retrieve(filter: TaskFilter) {
        // The returned generation tags this request. Checks against it further down drop results
        // that arrive after a newer retrieve started.
        val generation = repository.beginList(filter)
        startLoading()
        scope.launch {
            try {
                val userId = awaitUserId()
                if (userId.isEmpty()) {
                    SeldaroLogger.w(
                        TAG,
                        "retrieve: no signed-in user after ${userIdWaitMillis}ms; list not loaded",
                    )
                    return@launch
                }
                if (!repository.bindListUser(generation, userId)) return@launch
                // Personal lists also show the cached rows.
                if (filter.isPersonal) launch { loadFromStorage(generation, userId) }
                val payload = fetchPage(filter, userId, 1)?.payload
                if (payload == null) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    // The error is reported only if this request's list is still the current one.
                    if (repository.isCurrentList(generation)) _error.value = "Failed to load tasks"
                    return@launch
                }
                // Rows are cached before applyPage, so they are stored even when the list has
                // since been superseded.
                persist(payload.tasks)
                // The error is cleared and the cache pruned only when this page landed in the
                // current list.
                if (repository.applyPage(generation, 1, payload.tasks, payload.total, PAGE_SIZE)) {
                    _error.value = null
                    pruneCacheIfComplete(generation, filter, userId)
                }
            } finally {
                stopLoading()
            }
        }
    }

    /** Loads the next page of the current list, if one is available. */
    public fun loadMore() {
        // A null ticket means there is nothing to load, so the call is a no-op.
        val ticket = repository.beginLoadMore() ?: return
        scope.launch {
            var applied = false
            try {
                val payload = fetchPage(ticket.filter, ticket.userId, ticket.page)?.payload
                if (payload == null) {
                    SeldaroLogger.e(TAG, "loadMore: null response or payload for page ${ticket.page}")
                    // A failed page from a superseded list is logged but sets no error.
                    if (repository.isCurrentList(ticket.generation)) _error.value = "Failed to load more tasks"
                    return@launch
                }
                persist(payload.tasks)
                applied = repository.applyPage(ticket.generation, ticket.page, payload.tasks, payload.total, PAGE_SIZE)
                if (applied) {
                    pruneCacheIfComplete(ticket.generation, ticket.filter, ticket.userId)
                }
            } finally {
                // failLoadMore runs whenever the page was not applied: on a null payload, an
                // exception, cancellation, or when applyPage refuses a page for a superseded list.
                if (!applied) repository.failLoadMore(ticket)
            }
        }
    }

    public fun selectTask(task: SeldaroTask) { repository.setSelectedTask(task) }

    /**
     * Creates a task assigned to the signed-in user; [onResult] receives the created task, or null
     * on failure or when the list it was started for is no longer current.
     */
    public fun createTask(
        title: String,
        description: String,
        dueDate: String,
        priority: String,
        subtasks: List<SubTask>,
        status: String = "",
        projectId: String = "",
        businessId: String = "",
        parentTaskId: String = "",
        onResult: (SeldaroTask?) -> Unit,
    ) {
        // The epoch is taken before launching. applyCreated refuses the result if the list changed
        // meanwhile, and a refused task is not cached.
        val epoch = repository.currentEpoch()
        scope.launch {
            val assignedTo = safeUserId()
            val response = call { callback ->
                CreateTaskCall(
                    this@TaskViewModel, title, description, assignedTo, dueDate, status, priority, subtasks,
                    parentTaskId, projectId, businessId,
                )(callback)
            }
            val created = response?.payload?.task
            if (created == null) {
                SeldaroLogger.e(TAG, "createTask: null response or payload")
                onResult(null)
                return@launch
            }
            if (!repository.applyCreated(created, epoch)) {
                onResult(null)
                return@launch
            }
            persist(listOf(created))
            onResult(created)
        }
    }

    public fun setStatus(taskId: String, status: TaskStatus) {
        write(taskId, failure = "Failed to update task status", select = true) {
            call { callback -> setStatusUpdate(taskId, status, callback) }
        }
    }

    public fun editTask(
        taskId: String,
        title: String,
        description: String,
        dueDate: String,
        priority: String,
        onResult: (SeldaroTask?) -> Unit,
    ) {
        // With failure null, a failed edit sets no error and only calls onResult(null).
        write(taskId, failure = null, select = true, onResult = onResult) {
            call { callback -> EditTaskCall(this@TaskViewModel, taskId, title, description, dueDate, priority)(callback) }
        }
    }

    /**
     * Updates any of the task's fields. Names in [clear] must be clearable fields and must not also
     * be set; otherwise the update is refused locally and [onResult] receives null.
     */
    public fun update(
        taskId: String,
        title: String = "",
        description: String = "",
        dueDate: String = "",
        startDate: String = "",
        priority: String = "",
        status: String = "",
        progress: Int? = null,
        assignedTo: String = "",
        projectId: String = "",
        parentTaskId: String = "",
        businessId: String = "",
        clear: Set<String> = emptySet(),
        onResult: (SeldaroTask?) -> Unit = {},
    ) {
        val blank = mapOf(
            "description" to description, "dueDate" to dueDate, "startDate" to startDate,
            "assignedTo" to assignedTo, "projectId" to projectId, "parentTaskId" to parentTaskId,
        )
        // Any name outside CLEARABLE_FIELDS refuses the whole update.
        val unknownClears = clear - CLEARABLE_FIELDS
        // A field may be either set or cleared, not both.
        val setAndCleared = clear.filter { !blank[it].isNullOrBlank() }
        // A blank taskId is refused locally as well, through the same error path.
        if (taskId.isNotBlank() && unknownClears.isEmpty() && setAndCleared.isEmpty()) {
            val req =
                UpdateTaskRequest(
                    taskId, status, title, description, dueDate, priority, progress, startDate = startDate,
                    parentTaskId = parentTaskId, projectId = projectId, businessId = businessId,
                    assignedTo = assignedTo, clearFields = clear.sorted(),
                )
            write(taskId, failure = "Failed to update task", select = true, onResult = onResult) {
                call { callback -> network.update(req, callback) }
            }
            return
        }
        SeldaroLogger.w(
            TAG,
            "update: refused locally (unknown clear=$unknownClears, set and cleared=$setAndCleared)",
        )
        _error.value = "Failed to update task"
        onResult(null)
    }

    public fun markCompleted(taskId: String, onResult: (SeldaroTask?) -> Unit = {}) {
        write(taskId, failure = "Failed to mark task completed", select = true, onResult = onResult) {
            call { callback -> MarkCompletedCall(this@TaskViewModel, taskId)(callback) }
        }
    }

    /** Deletes the task; [onResult] reports whether the server confirmed the delete. */
    public fun delete(id: String, onResult: (Boolean) -> Unit = {}) {
        val ticket = repository.beginWrite(id, null)
        // UNDISPATCHED starts the body on the caller, so the delete enters repository.inOrder
        // before this method returns. This keeps it in order with writes issued just before or
        // after it.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            var completed = false
            try {
                repository.inOrder(ticket) {
                    val response = call { callback -> network.delete(id, callback) }
                    if (response == null) {
                        SeldaroLogger.e(TAG, "delete: null response or payload")
                        onResult(false)
                        return@inOrder
                    }
                    completed = true
                    // The cached row is removed before the write is confirmed. A null response
                    // reports false and leaves the cache untouched.
                    dropFromCache(id)
                    repository.applyDeleted(id)
                    onResult(true)
                }
            } finally {
                if (!completed) repository.failWrite(ticket)
            }
        }
    }

    /**
     * Toggles a subtask's completion. A subtask without an id is matched by title and completion,
     * given a new id and sent with the whole subtask list.
     */
    public fun toggleSubtask(
        taskId: String,
        subtask: SubTask,
        onResult: (SeldaroTask?) -> Unit = {},
    ) {
        val completed = !subtask.isCompleted
        if (subtask.id.isNotBlank()) {
            val subtaskId = subtask.id
            write(
                taskId,
                failure = "Failed to update subtask",
                transform = { t -> t.mapSubtask(subtaskId) { it.completed(completed) } },
                onResult = onResult,
            ) { call { callback -> toggleSubtaskUpdate(taskId, subtaskId, completed, callback) } }
            return
        }
        val original = repository.findTask(taskId)
        if (original == null) {
            SeldaroLogger.e(
                TAG,
                "toggleSubtask: task $taskId not loaded; legacy subtask cannot be addressed",
            )
            _error.value = "Failed to update subtask"
            onResult(null)
            return
        }
        // The id is minted once, outside the transform. The local change and the list sent to the
        // server then carry the same id, even though the transform runs more than once.
        val minted = newSubtaskId()
        // Only the first matching subtask is toggled; a blank id is replaced with the minted one.
        val transform: (SeldaroTask) -> SeldaroTask = { t ->
            var matched = false
            t.withSubtasks(
                t.subtasks.map { existing ->
                    if (!matched && subtaskMatches(existing, subtask)) {
                        // Subtasks without ids can repeat the same title and completion. The flag
                        // limits the toggle to the first match.
                        matched = true
                        existing.copy(id = existing.id.ifBlank { minted }).completed(completed)
                    } else {
                        existing
                    }
                },
            )
        }
        write(taskId, failure = "Failed to update subtask", transform = transform, onResult = onResult) { current ->
            toggleSubtaskCall(original, taskId, transform, current)
        }
    }

    public fun addSubtask(taskId: String, title: String, onResult: (SeldaroTask?) -> Unit = {}) {
        // A blank title is ignored without calling onResult or setting an error.
        if (title.isBlank()) return
        val subtask = SubTask(id = newSubtaskId(), title = title.trim())
        write(taskId, failure = "Failed to add subtask", transform = { it.withSubtasks(it.subtasks + subtask) }, onResult = onResult) {
            call { callback -> AddSubtaskCall(this@TaskViewModel, taskId, subtask)(callback) }
        }
    }

    public fun renameSubtask(taskId: String, subtaskId: String, title: String, onResult: (SeldaroTask?) -> Unit = {}) {
        val newTitle = title.trim()
        // A blank subtaskId or a title that is empty after trimming is refused without a network
        // call.
        if (newTitle.isEmpty() || subtaskId.isBlank()) {
            _error.value = "Failed to rename subtask"
            onResult(null)
            return
        }
        write(taskId, failure = "Failed to rename subtask", transform = { t -> t.mapSubtask(subtaskId) { it.copy(title = newTitle) } }, onResult = onResult) {
            call { callback -> renameSubtaskUpdate(taskId, subtaskId, newTitle, callback) }
        }
    }

    public fun deleteSubtask(taskId: String, subtaskId: String, onResult: (SeldaroTask?) -> Unit = {}) {
        if (subtaskId.isBlank()) {
            _error.value = "Failed to delete subtask"
            onResult(null)
            return
        }
        // Every subtask with this id is removed locally, not just the first.
        write(taskId, failure = "Failed to delete subtask", transform = { it.withSubtasks(it.subtasks.filter { s -> s.id != subtaskId }) }, onResult = onResult) {
            call { callback -> DeleteSubtaskCall(this@TaskViewModel, taskId, subtaskId)(callback) }
        }
    }

    /** New subtask id of the form `SUBTASK-{epochMillis}-{8 hex chars}`. */
    @OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
    internal fun newSubtaskId(): String {
        val ts = Clock.System.now().toEpochMilliseconds()
        val rand =
            try {
                // The random UUID's hex digits without dashes; its first 8 become the suffix.
                Uuid
                    .random()
                    .toString()
                    .replace("-", "")
                    .take(8)
            } catch (e: Throwable) {
                SeldaroLogger.w(TAG, "newSubtaskId: Uuid.random() failed (${e.message}); using PRNG fallback")
                // toUInt keeps the value non-negative, so there is no minus sign. Its hex form has
                // at most 8 digits, and padStart fills short values: 255 gives "000000ff".
                Random.nextInt().toUInt().toString(16).padStart(8, '0').take(8)
            }
        return "SUBTASK-$ts-$rand"
    }

    /**
     * Two subtasks without ids match on title and completion; otherwise their ids must be equal.
     */
    internal fun subtaskMatches(
        existing: SubTask,
        tapped: SubTask,
    ): Boolean =
        if (existing.id.isBlank() && tapped.id.isBlank()) {
            existing.title == tapped.title && existing.isCompleted == tapped.isCompleted
        } else {
            existing.id == tapped.id
        }

    /**
     * Applies [transform] locally, then runs [send] in the repository's per-task order. A failed
     * send reverts the local change and reports [failure]; a successful one is cached and, with
     * [select], selected.
     */
    private fun write(
        taskId: String,
        failure: String?,
        transform: ((SeldaroTask) -> SeldaroTask)? = null,
        select: Boolean = false,
        onResult: (SeldaroTask?) -> Unit = {},
        send: suspend (SeldaroTask?) -> TaskResponse?,
    ) {
        val ticket = repository.beginWrite(taskId, transform)
        // UNDISPATCHED runs this body on the caller until its first suspension, so back-to-back
        // writes reach repository.inOrder in the order they were called, not in dispatcher order.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            var completed = false
            try {
                repository.inOrder(ticket) {
                    val task = send(repository.findTask(taskId))?.payload?.task
                    if (task == null) {
                        SeldaroLogger.e(TAG, "mutation: null response or payload")
                        if (failure != null) _error.value = failure
                        onResult(null)
                        return@inOrder
                    }
                    completed = true
                    persist(listOf(task))
                    repository.completeWrite(ticket, task, select)
                    onResult(task)
                }
            } finally {
                // Every exit that did not reach the confirmation (a null response, a thrown
                // exception or cancellation) hands the ticket to failWrite, which reverts the
                // local change.
                if (!completed) repository.failWrite(ticket)
            }
        }
    }

    /** Fetches one page of [filter]'s list for [userId]. */
    private suspend fun fetchPage(filter: TaskFilter, userId: String, page: Int): TaskListResponse? {
        return call { onResult ->
            val req =
                RetrieveTaskRequest(
                    userId,
                    filter.statusCsv,
                    filter.parentTaskId,
                    filter.projectId,
                    filter.businessId,
                    page,
                    PAGE_SIZE,
                    filter.wireScope,
                )
            network.retrieve(req, onResult)
        }
    }

    /**
     * The signed-in id; if empty, polled every 50 ms for up to [userIdWaitMillis]. Returns `""` if
     * no id arrives in time.
     */
    private suspend fun awaitUserId(): String {
        // Fast path: a user id that is already present skips the timeout and polling.
        safeUserId().takeIf { it.isNotEmpty() }?.let { return it }
        // A timeout gives null, which becomes "", and retrieve treats that as no signed-in user.
        return withTimeoutOrNull(userIdWaitMillis) {
            while (safeUserId().isEmpty()) delay(50)
            safeUserId()
        } ?: ""
    }

    /** Reads the user id; a failing provider is logged and treated as no user. */
    private fun safeUserId(): String = try {
        userIdProvider()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SeldaroLogger.w(TAG, "userId unavailable: ${e.message}")
        ""
    }

    /** Hands the user's cached tasks to the list [generation]; read failures are logged. */
    private suspend fun loadFromStorage(generation: Long, userId: String) {
        val local =
            try {
                TaskDatabaseTable().retrieveSuspend(userId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.w(TAG, "loadFromStorage: cache read failed: ${e.message}")
                return
            }
        repository.applyCachedRows(generation, local)
    }

    /** Caches [tasks]; failures are logged and ignored. */
    private suspend fun persist(tasks: List<SeldaroTask>) {
        // An empty page skips the cache write.
        if (tasks.isEmpty()) return
        try {
            TaskDatabaseTable().insertAllSuspend(tasks)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.w(TAG, "persist: ${tasks.size} task(s) not cached: ${e.message}")
        }
    }

    private suspend fun dropFromCache(taskId: String) {
        try {
            TaskDatabaseTable().deleteSuspend(taskId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.w(TAG, "dropFromCache: taskId=$taskId not removed: ${e.message}")
        }
    }

    /**
     * Once the default list is fully loaded and still current, removes cached tasks that are not
     * in it.
     */
    private suspend fun pruneCacheIfComplete(generation: Long, filter: TaskFilter, userId: String) {
        // Pruning only happens for the default list with every page loaded. Under another filter
        // the list is a subset, so cached tasks outside it would be removed as well.
        if (!filter.isDefault || hasMore.value || !repository.isCurrentList(generation)) return
        // Ids are taken from the list as it stands now, after the last applied page.
        val fetchedIds = allTasks.value.mapTo(HashSet()) { it.id }
        val cached =
            try {
                TaskDatabaseTable().retrieveSuspend(userId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.w(TAG, "pruneCache: cache read failed: ${e.message}")
                return
            }
        // Each removal logs its own failure, so one failed delete does not stop the others.
        for (task in cached.filter { it.id !in fetchedIds }) dropFromCache(task.id)
    }
}

private const val TAG: String = "TaskViewModel"

/**
 * Sent in each retrieve request and passed to applyPage for the same page.
 */
private const val PAGE_SIZE: Int = 100
