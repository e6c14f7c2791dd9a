package com.seldaro.communication.task.repository

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.communication.task.viewModel.TaskFilter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.max

/**
 * Tasks with equal createdAt are ordered by id, highest first, so ties still sort the same way
 * each time.
 */
private val NEWEST_FIRST: Comparator<SeldaroTask> =
    compareByDescending<SeldaroTask> { it.createdAt }.thenByDescending { it.id }

/**
 * Local-first task store.
 *
 * Single [lock] guarantee holds: every mutation of the pending/confirmed
 * registries and all state-flow emissions happen atomically under it, and the
 * API call itself never does — the pipeline serializes same-task writes by
 * chaining on the previous job instead of holding the lock across the network.
 */
class TaskRepository : ITaskRepository {

    // ── State flows ─────────────────────────────────────────────────────────
    // allTasks is exposed read-only; outside writes go through emitAllTasks /
    // removeTask.
    private val _allTasksState = MutableStateFlow(ArrayList<SeldaroTask>())
    override val allTasks: StateFlow<ArrayList<SeldaroTask>> get() = _allTasksState

    internal suspend fun emitAllTasks(value: ArrayList<SeldaroTask>) = synchronized(lock) { _allTasksState.value = value }

    internal suspend fun removeTask(id: String) {
        synchronized(lock) { _allTasksState.update { ArrayList(it.filter { task -> task.id != id }) } }
    }

    private val _selectedTaskState = MutableStateFlow<SeldaroTask?>(null)
    override val selectedTask: StateFlow<SeldaroTask?> get() = _selectedTaskState

    internal fun setSelectedTask(value: SeldaroTask?) { _selectedTaskState.value = value }

    private val _searchQueryState = MutableStateFlow("")
    override val searchQuery: StateFlow<String> get() = _searchQueryState

    private val _total = MutableStateFlow(0L)
    internal val total: StateFlow<Long> get() = _total
    private val _hasMore = MutableStateFlow(false)
    internal val hasMore: StateFlow<Boolean> get() = _hasMore

    // ── List lifecycle ──────────────────────────────────────────────────────

    /** Tags a list generation so async results from a superseded filter are ignored. */
    private class ListCursor(val generation: Long, val filter: TaskFilter) {
        var userId: String = ""
        var networkApplied = false   // a server page has been applied
        var hasMore = false
        var loadingMore = false

        // Per-generation dedup: ids of the rows already fetched for this list.
        val fetchedIds: MutableSet<String> = HashSet()
        var nextPage = 1
    }

    private val lock = Any()
    private var epoch = 0L          // bumps only on [reset] — kills pre-reset writes
    private var listGeneration = 0L // bumps per fetch — older fetch results never apply
    private var cursor: ListCursor? = null

    // ── Optimistic-write pipeline registries (single-lock guarantee) ────────
    private class PendingWrite(val id: Long, val apply: (SeldaroTask) -> SeldaroTask)
    private val confirmed = HashMap<String, SeldaroTask>()
    private val pending = HashMap<String, MutableList<PendingWrite>>()
    private val writeTails = HashMap<String, Job>()
    private var nextWriteId = 0L

    override fun reset() {
        synchronized(lock) {
            // Outstanding write tickets and create calls carry the old epoch, so their results are
            // dropped after this.
            epoch++
            listGeneration++ // invalidate in-flight fetches and load-mores
            cursor = null
            confirmed.clear()
            pending.clear()
            // Pipeline tails too.
            writeTails.clear()
            _allTasksState.value = ArrayList()
            _selectedTaskState.value = null
            _searchQueryState.value = ""
            _total.value = 0L
            _hasMore.value = false
        }
    }

    /**
     * Starts a fetch against [filter]. The caller MUST pass this exact filter to
     * the query. Returns the generation every later page/paint must quote.
     *
     * A changed filter discards the old list and the old total immediately.
     */
    internal fun beginList(filter: TaskFilter): Long = synchronized(lock) {
        val old = cursor
        val generation = ++listGeneration
        cursor = ListCursor(generation, filter)
        // The same list re-fetched keeps its rows and total on screen until the new page arrives.
        if (old != null && !old.filter.sameListAs(filter)) {
            _allTasksState.value = ArrayList()
            _total.value = 0L
            _hasMore.value = false
        }
        generation
    }

    /**
     * Binds the acting user once the caller knows it. Returns false when
     * [generation] is no longer the current list.
     */
    internal fun bindListUser(generation: Long, userId: String): Boolean = synchronized(lock) {
        // Returns false when [generation] has been superseded by a later beginList or reset.
        cursor?.takeIf { it.generation == generation }?.let {
            it.userId = userId
            true
        } ?: false
    }

    internal fun isCurrentList(generation: Long): Boolean =
        synchronized(lock) { cursor?.generation == generation }

    /**
     * Paints cached rows — only into a list the server hasn't answered, and only
     * the ones matching the cursor's filter. Pending optimistic writes are
     * overlaid. Never touches selectedTask.
     */
    internal fun applyCachedRows(generation: Long, rows: List<SeldaroTask>): Boolean = synchronized(lock) {
        val cur = cursor?.takeIf { it.generation == generation } ?: return@synchronized false
        // Cache only fills an empty list the server hasn't answered yet, so it never overwrites
        // network rows.
        if (cur.networkApplied || _allTasksState.value.isNotEmpty()) return@synchronized false
        val shown = rows.filterTo(ArrayList()) { cur.filter.matches(it, cur.userId) }
            .sortedWith(NEWEST_FIRST)
            .map { overlayPendingLocked(it) }
        if (shown.isNotEmpty()) _allTasksState.value = ArrayList(shown)
        shown.isNotEmpty()
    }

    /**
     * Applies a server page. Page 1 replaces wholesale, page >1 dedup-appends —
     * decided from [page], i.e. from the request this call is answering, never
     * from "does the list already have items".
     */
    internal fun applyPage(
        generation: Long,
        page: Int,
        rows: List<SeldaroTask>,
        serverTotal: Long,
        pageSize: Int,
    ): Boolean = synchronized(lock) {
        val cur = cursor?.takeIf { it.generation == generation } ?: return@synchronized false
        // Page 1 starts a fresh dedup set, so a refetch of the first page is not filtered out as
        // already seen.
        if (page <= 1) cur.fetchedIds.clear()
        // Rows with an empty id are never deduplicated. HashSet.add returns false for an id
        // already fetched in this generation, which drops it.
        val fresh = rows.filterTo(ArrayList()) { it.id.isEmpty() || cur.fetchedIds.add(it.id) }
        // Only rows matching the cursor's filter are shown.
        val matching = fresh.filterTo(ArrayList()) { cur.filter.matches(it, cur.userId) }
            .map { overlayPendingLocked(it) }
        val merged = if (page <= 1) {
            matching
        } else {
            val existing = _allTasksState.value
            val seen = existing.mapTo(HashSet()) { t -> t.id }
            // Also skips rows already in the list, such as a row inserted by applyCreated.
            // Empty-id rows are always appended.
            existing + matching.filterNot { it.id.isNotEmpty() && it.id in seen }
        }
        _allTasksState.value = ArrayList(merged)
        cur.networkApplied = true
        cur.loadingMore = false
        // The next page comes from the page this call answered, not from the list size.
        cur.nextPage = page + 1
        // A later page that brought no new ids stops paging, so the same page is not requested
        // again forever.
        val rowsApplied = page <= 1 || fresh.isNotEmpty()
        // With a server total, for example 45 with 40 ids fetched, paging continues. Without one,
        // a full page (20 rows for pageSize 20) is taken as a sign of more.
        cur.hasMore = rowsApplied && if (serverTotal > 0L) {
            cur.fetchedIds.size < serverTotal
        } else {
            rows.size >= pageSize
        }
        _hasMore.value = cur.hasMore
        // The total never falls below the number of loaded rows.
        _total.value = max(serverTotal, merged.size.toLong())
        true
    }

    /** Claims the next page for paging, at most one in flight per generation. */
    internal fun beginLoadMore(): LoadMoreTicket? = synchronized(lock) {
        val cur = cursor
        // At most one load-more runs at a time, and only after a server page said there is more.
        if (cur == null || !cur.networkApplied || !cur.hasMore || cur.loadingMore) return@synchronized null
        cur.loadingMore = true
        LoadMoreTicket(cur.generation, cur.filter, cur.userId, cur.nextPage)
    }

    internal fun failLoadMore(ticket: LoadMoreTicket) = synchronized(lock) {
        // A ticket from a superseded generation leaves the new cursor untouched.
        cursor?.takeIf { it.generation == ticket.generation }?.loadingMore = false
    }

    // ── Global mutation lifecycle (create / delete) ─────────────────────────

    internal fun currentEpoch(): Long = synchronized(lock) { epoch }

    /**
     * Guards a confirmed CREATE against a mid-flight session reset and applies
     * the response to the current list — gated by the CURRENT filter, not the
     * filter at call time.
     */
    internal fun applyCreated(task: SeldaroTask, sentInEpoch: Long): Boolean = synchronized(lock) {
        // A create sent before a reset never lands in the new session.
        if (sentInEpoch != epoch) return@synchronized false
        val cur = cursor
        // With no open list, the created row is always shown.
        if (cur == null || cur.filter.matches(task, cur.userId)) {
            val list = _allTasksState.value
            if (list.any { it.id == task.id }) {
                _allTasksState.value = ArrayList(list.map { if (it.id == task.id) task else it })
            } else {
                _allTasksState.value = ArrayList(listOf(task) + list)
                if (task.id.isNotEmpty() && cur != null) cur.fetchedIds.add(task.id)
                // The total only grows for a newly inserted row, not for replacing an existing
                // one.
                _total.value += 1
            }
        }
        true
    }

    /** Applies a confirmed DELETE: drops the row and syncs selectedTask. */
    internal fun applyDeleted(taskId: String) = synchronized(lock) {
        // The task's optimistic registries go with the row.
        pending.remove(taskId); confirmed.remove(taskId)
        val list = _allTasksState.value
        if (list.any { it.id == taskId }) {
            _allTasksState.value = ArrayList(list.filter { it.id != taskId })
            // The total is floored at 0.
            _total.value = (_total.value - 1).coerceAtLeast(0)
        }
        if (_selectedTaskState.value?.id == taskId) _selectedTaskState.value = null
    }

    // ── Pipeline writes ─────────────────────────────────────────────────────

    /**
     * Best available snapshot of [taskId] for a write to fold from; null when
     * nothing is shown for it.
     */
    internal fun findTask(taskId: String): SeldaroTask? = synchronized(lock) { shownLocked(taskId) }

    /**
     * Registers a write and returns its ticket, chained on the previous write
     * for the same task. [optimistic] is the write-specific patch; it's folded
     * after every pending write for the task, so a patch based on a stale
     * snapshot can never clobber a later confirmed edit.
     */
    internal fun beginWrite(taskId: String, optimistic: ((SeldaroTask) -> SeldaroTask)?): WriteTicket =
        synchronized(lock) {
            // The baseline is captured only for the first pending write of a task. Later writes
            // fold from that same snapshot, not from the already-patched row on screen.
            if (confirmed[taskId] == null) shownLocked(taskId)?.let { confirmed[taskId] = it }
            val w = PendingWrite(++nextWriteId, optimistic ?: { it })
            pending.getOrPut(taskId) { ArrayList() }.add(w)
            // A write without a patch leaves the display unchanged until the server answers.
            if (optimistic != null) foldLocked(taskId)?.let { publishLocked(it, false) }
            val done = Job()
            // The previous tail, if any, is what this write's inOrder joins on before running.
            val previous = writeTails.put(taskId, done)
            WriteTicket(taskId, epoch, w.id, previous, done)
        }

    /**
     * The confirmed baseline at call time (non-optimistic reads, e.g. a
     * status guard). Null once the repository was reset.
     */
    internal fun confirmedFor(ticket: WriteTicket): SeldaroTask? = synchronized(lock) {
        if (ticket.epoch != epoch) null else confirmed[ticket.taskId]
    }

    internal fun isCurrent(ticket: WriteTicket): Boolean = synchronized(lock) { ticket.epoch == epoch }

    /**
     * Confirms the server row, folds the writes still pending for the task,
     * and publishes — falling back to [serverTask] when nothing is pending.
     * [select] also selects the row when no task is selected.
     * Returns the row shown, or null when the ticket's epoch is gone.
     */
    internal fun completeWrite(ticket: WriteTicket, serverTask: SeldaroTask, select: Boolean): SeldaroTask? =
        synchronized(lock) {
            if (ticket.epoch != epoch) return@synchronized null
            // Returns false when this write is already gone from pending; the server row is still
            // stored as the new baseline.
            removePendingLocked(ticket)
            confirmed[ticket.taskId] = serverTask
            // Writes still pending are re-applied on top of the server row, so their optimistic
            // patches stay visible.
            val show = foldLocked(ticket.taskId) ?: serverTask
            // Once nothing is pending, the baseline is dropped, and the next beginWrite
            // re-snapshots from what is shown.
            clearIfIdleLocked(ticket.taskId)
            publishLocked(show, select)
            show
        }

    internal fun failWrite(ticket: WriteTicket) = synchronized(lock) {
        if (ticket.epoch != epoch) return@synchronized
        // Only republishes when this write was still registered. Otherwise, such as after
        // applyDeleted, there is nothing to revert.
        if (removePendingLocked(ticket)) {
            val show = foldLocked(ticket.taskId)
            clearIfIdleLocked(ticket.taskId)
            // Revert to confirmed + whatever is still pending (other writes).
            show?.let { publishLocked(it, false) }
        }
    }

    /**
     * Runs [block] strictly after the previous write for the task settled, then
     * marks this write done — submission order is processing order, without
     * parking any thread on the lock.
     */
    internal suspend fun <T> inOrder(ticket: WriteTicket, block: suspend () -> T): T {
        try {
            ticket.previous?.join()
            return block()
        } finally {
            // Completed in finally, so a failing or cancelled block still releases the next write
            // waiting on this one.
            ticket.done.complete()
            // Bounds the registry: the tail is only removed while it is still
            // the newest registration.
            synchronized(lock) {
                // Identity check: a later beginWrite may already have replaced the tail, and that
                // newer job must stay registered for the writes after it.
                if (writeTails[ticket.taskId] === ticket.done) writeTails.remove(ticket.taskId)
            }
        }
    }

    // ── internals (callers hold [lock]) ─────────────────────────────────────

    private fun shownLocked(taskId: String): SeldaroTask? {
        // The selected task wins over the list row, since it can be shown without being in the
        // current list.
        _selectedTaskState.value?.takeIf { it.id == taskId }?.let { return it }
        return _allTasksState.value.firstOrNull { it.id == taskId }
    }

    private fun foldLocked(taskId: String): SeldaroTask? {
        var t = confirmed[taskId] ?: return null
        // Pending writes apply in registration order, which is submission order.
        pending[taskId]?.forEach { t = it.apply(t) }
        return t
    }

    private fun overlayPendingLocked(row: SeldaroTask): SeldaroTask {
        val writes = pending[row.id] ?: return row
        if (writes.isEmpty()) return row
        var t = row
        writes.forEach { t = it.apply(t) }
        return t
    }

    private fun removePendingLocked(ticket: WriteTicket): Boolean =
        pending[ticket.taskId]?.removeAll { it.id == ticket.writeId } == true

    private fun clearIfIdleLocked(taskId: String) {
        if (pending[taskId].isNullOrEmpty()) {
            pending.remove(taskId)
            confirmed.remove(taskId)
        }
    }

    private fun publishLocked(task: SeldaroTask, select: Boolean) {
        val list = _allTasksState.value
        if (list.any { it.id == task.id }) {
            // A row that no longer matches the open list's filter is dropped
            // from it.
            val cur = cursor
            // The total drops with the row and is floored at 0.
            if (cur != null && !cur.filter.matches(task, cur.userId)) {
                _allTasksState.value = ArrayList(list.filter { it.id != task.id })
                _total.value = (_total.value - 1).coerceAtLeast(0)
            } else {
                _allTasksState.value = ArrayList(list.map { if (it.id == task.id) task else it })
            }
        }
        // && binds tighter than ||. A row that is already selected is always refreshed, but
        // [select] only fills an empty selection and never replaces another task.
        if (_selectedTaskState.value?.id == task.id || select && _selectedTaskState.value == null) {
            _selectedTaskState.value = task
        }
    }
}
