package com.seldaro.ai.agent

import com.seldaro.ai.platform.FileSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.time.Clock

/**
 * Store of [PendingEdit] records plus an undo stack of applied edits.
 *
 * Data flow:
 *   1. A caller registers a proposed edit with [stage].
 *   2. Observers read [edits] to see which edits are pending.
 *   3. [apply] writes `newContent` to disk via [FileSystem.writeFile] and
 *      pushes an [UndoEntry] onto the stack.
 *   4. [revert] flips the status to [PendingEdit.Status.Reverted].
 *   5. [undoLast] restores the previous disk content for the
 *      most-recently-applied edit.
 *
 * Disk writes go through [FileSystem]; this class only manages the list and history.
 */
class PendingEditsStore {

    private val _edits = MutableStateFlow<List<PendingEdit>>(emptyList())
    val edits: StateFlow<List<PendingEdit>> = _edits.asStateFlow()

    private val _undoStack = MutableStateFlow<List<UndoEntry>>(emptyList())
    val undoStack: StateFlow<List<UndoEntry>> = _undoStack.asStateFlow()

    data class UndoEntry(
        val filePath: String,
        val previousContent: String?,
        val appliedAtMs: Long,
    )

    /**
     * Append (or replace by id) a new pending edit.
     */
    fun stage(edit: PendingEdit) {
        _edits.update { current ->
            val existingIndex = current.indexOfFirst { it.id == edit.id }
            if (existingIndex >= 0) {
                // Replacing in place keeps the edit's position in the list. applyHunk relies on
                // this when it re-stages with the same id.
                current.toMutableList().also { it[existingIndex] = edit }
            } else {
                current + edit
            }
        }
    }

    /**
     * Apply a pending edit by writing `newContent` to disk. Records an
     * [UndoEntry] so [undoLast] can restore the file. Flips status to
     * [PendingEdit.Status.Applied] on success.
     */
    suspend fun apply(id: String, fileSystem: FileSystem): Result<Unit> {
        val edit = _edits.value.firstOrNull { it.id == id }
            ?: return Result.failure(IllegalArgumentException("No pending edit with id=$id"))
        // Only Pending edits can be applied, so a second apply of the same id fails instead of
        // writing twice.
        if (edit.status != PendingEdit.Status.Pending) {
            return Result.failure(IllegalStateException("Edit $id is not pending (status=${edit.status})"))
        }

        return try {
            fileSystem.writeFile(edit.filePath, edit.newContent)
            val appliedAt = nowMs()
            // previousContent is the edit's current originalContent. After earlier partial hunks,
            // that is the post-hunk state, not the file before the first hunk.
            _undoStack.update { current ->
                current + UndoEntry(
                    filePath = edit.filePath,
                    previousContent = edit.originalContent,
                    appliedAtMs = appliedAt,
                )
            }
            // The status changes only after the write and the undo push succeed. If writeFile
            // throws, the edit stays Pending and no undo entry is added.
            updateStatus(id, PendingEdit.Status.Applied)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Apply only the [hunkIndex]-th change block of a pending edit to disk.
     *
     * The edit's status flips to [PendingEdit.Status.Applied] only when its
     * last remaining hunk is applied. Mid-stream, the edit stays
     * [PendingEdit.Status.Pending] but its [PendingEdit.originalContent]
     * advances to the post-hunk state so subsequent [computeHunks] calls
     * only emit changes that haven't been applied yet.
     *
     * @return [HunkApplyOutcome.Completed] once every hunk of the edit has
     *   been applied; [HunkApplyOutcome.Partial] otherwise.
     */
    suspend fun applyHunk(
        id: String,
        hunkIndex: Int,
        fileSystem: FileSystem,
    ): Result<HunkApplyOutcome> {
        val edit = _edits.value.firstOrNull { it.id == id }
            ?: return Result.failure(IllegalArgumentException("No pending edit with id=$id"))
        if (edit.status != PendingEdit.Status.Pending) {
            return Result.failure(IllegalStateException("Edit $id is not pending (status=${edit.status})"))
        }

        // A null originalContent is treated as an empty file. A missing file read as null also
        // compares as empty, so proposing a new file can pass the disk check.
        val baseline = edit.originalContent.orEmpty()
        // Re-read disk so a file edited elsewhere doesn't silently get
        // overwritten by a stale baseline.
        val currentDisk = try {
            fileSystem.readFile(edit.filePath).orEmpty()
        } catch (e: Exception) {
            return Result.failure(e)
        }
        // Any difference from the recorded baseline aborts before writing, so a hunk is never
        // spliced into content it wasn't computed against.
        if (currentDisk != baseline) {
            return Result.failure(
                IllegalStateException(
                    "${edit.filePath} changed on disk since this edit was proposed — " +
                        "apply the whole edit or re-run the agent.",
                ),
            )
        }

        val nextContent = com.seldaro.ai.agent.applyHunk(
            original = baseline,
            updated = edit.newContent,
            hunkIndex = hunkIndex,
        ) ?: return Result.failure(
            IllegalArgumentException("Hunk $hunkIndex is no longer valid"),
        )

        // Edge case: only one hunk left → equivalent to apply() of the full content.
        if (nextContent == edit.newContent) {
            // When this hunk is the only change left, delegate to apply() so the status flips to
            // Applied and an undo entry is recorded against the current baseline.
            return apply(id, fileSystem).map { HunkApplyOutcome.Completed }
        }

        return try {
            fileSystem.writeFile(edit.filePath, nextContent)
            _undoStack.update { current ->
                current + UndoEntry(
                    filePath = edit.filePath,
                    // The edit's current baseline, i.e. the file as it was
                    // before this hunk was written.
                    previousContent = edit.originalContent,
                    appliedAtMs = nowMs(),
                )
            }
            // Update the pending edit's recorded "before" so the next
            // hunk diff only emits the remaining changes.
            stage(
                newPendingEdit(
                    filePath = edit.filePath,
                    originalContent = nextContent,
                    newContent = edit.newContent,
                    rationale = edit.rationale,
                ).copy(id = edit.id),
            )
            // Hunks are recomputed from the new baseline, so hunk indices obtained before this
            // call refer to the old diff and may no longer line up.
            val remaining = computeHunks(nextContent, edit.newContent).size
            Result.success(HunkApplyOutcome.Partial(remainingHunks = remaining, content = nextContent))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Mark an edit as reverted without touching disk. */
    fun revert(id: String) {
        val edit = _edits.value.firstOrNull { it.id == id } ?: return
        // Only Pending edits can be reverted. Applied or already reverted edits are left
        // unchanged.
        if (edit.status != PendingEdit.Status.Pending) return
        updateStatus(id, PendingEdit.Status.Reverted)
    }

    /**
     * Restore the file content captured by the most recent [UndoEntry] and
     * pop it off the stack. Returns failure if the stack is empty.
     */
    suspend fun undoLast(fileSystem: FileSystem): Result<Unit> {
        val stack = _undoStack.value
        if (stack.isEmpty()) {
            return Result.failure(IllegalStateException("Undo stack is empty"))
        }
        // Entries may name different files. The newest is undone regardless of which edit produced
        // it.
        val entry = stack.last()
        return try {
            if (entry.previousContent != null) {
                fileSystem.writeFile(entry.filePath, entry.previousContent)
            } else {
                // Original file did not exist — remove the file outright,
                // or empty it if it can't be deleted.
                val deleted = fileSystem.deleteFile(entry.filePath)
                // If deleteFile returns false, the file is emptied so its contents still match the
                // missing original.
                if (!deleted) fileSystem.writeFile(entry.filePath, "")
            }
            // The entry is popped only after the disk write succeeded, so a failed undo leaves it
            // on the stack for another attempt.
            _undoStack.update { current -> current.dropLast(1) }
            // A still-pending edit on this file goes back to the restored content as its baseline,
            // so undoing a partial hunk leaves it applicable again.
            _edits.update { current ->
                current.map {
                    if (it.filePath == entry.filePath && it.status == PendingEdit.Status.Pending) {
                        it.copy(originalContent = entry.previousContent)
                    } else {
                        it
                    }
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Drop all state. */
    fun clearAll() {
        // This resets in-memory state only. Files on disk keep whatever was applied.
        _edits.value = emptyList()
        _undoStack.value = emptyList()
    }

    private fun updateStatus(id: String, newStatus: PendingEdit.Status) {
        _edits.update { current ->
            current.map { if (it.id == id) it.copy(status = newStatus) else it }
        }
    }

    /**
     * If the clock throws, the timestamp falls back to 0 rather than failing the apply.
     */
    private fun nowMs(): Long = try {
        Clock.System.now().toEpochMilliseconds()
    } catch (e: Exception) {
        0L
    }
}
