package com.seldaro.ai.agent

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Persists staged-pending [PendingEdit]s to a small JSON checkpoint file next to
 * the database file, so a process death doesn't lose un-applied/un-reverted edits.
 *
 * Wired via [start], which launches one collector on [PendingEditsStore.edits]
 * that debounce-writes the pending set; on launch, [restore] reads the
 * checkpoint and re-stages only edits whose target file's current on-disk
 * content still matches their recorded `originalContent`.
 *
 * The checkpoint counts as present when `readFile(path)` returns non-blank
 * content. [restore] only ever re-stages; the file is overwritten in place by
 * every subsequent [save].
 *
 * The match check goes through [FileSystem.readFile] alone: an unreadable
 * (null) target and a null [PendingEdit.originalContent] both count as empty
 * content, and the edit is stale unless both contents are equal.
 */
class PendingEditsCheckpoint(
    private val store: PendingEditsStore,
    private val fileSystem: FileSystem,
    private val platformProvider: PlatformProvider,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val json = Json { ignoreUnknownKeys = true }
    private var started = false

    /**
     * Begins checkpointing. Idempotent — a second call is a no-op.
     * [restore] is called once on start; a failed restore is logged and
     * skipped rather than crashing app launch.
     */
    fun start() {
        if (started) return
        started = true
        scope.launch {
            try {
                restore()
            } catch (t: Throwable) {
                Logger.w(TAG, "restore failed: ${t.message}")
            }
            // Collection starts only after restore has read the checkpoint, so no save can
            // overwrite the file before it is read.
            store.edits.debounce(WRITE_DEBOUNCE_MS).collect { edits -> save(edits) }
        }
    }

    /**
     * Writes [edits]' pending (still-reviewing) edits to the checkpoint file.
     * Edits in any other status are dropped. A write failure is logged rather
     * than thrown, so a bad checkpoint write can't crash or block the agent's
     * own work.
     */
    internal suspend fun save(edits: List<PendingEdit>) {
        // With no pending edits, the file is rewritten with an empty list rather than removed.
        val checkpointed = edits.filter { it.status == PendingEdit.Status.Pending }.map {
            CheckpointedEdit(
                id = it.id,
                filePath = it.filePath,
                originalContent = it.originalContent,
                newContent = it.newContent,
                rationale = it.rationale,
                createdAtMs = it.createdAtMs,
            )
        }
        val file = PendingEditsCheckpointFile(edits = checkpointed)
        try {
            val path = checkpointPath()
            fileSystem.writeFile(path, json.encodeToString(PendingEditsCheckpointFile.serializer(), file))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w(TAG, "checkpoint write failed: ${e.message}")
        }
    }

    /**
     * Reads the checkpoint and re-stages any edit whose target file still holds
     * the original content it was captured against. Stale edits (the file was
     * changed out-of-band since the edit was staged) are dropped. Returns the
     * count actually restored.
     */
    internal suspend fun restore(): Int {
        val raw = try {
            fileSystem.readFile(checkpointPath())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w(TAG, "checkpoint read failed: ${e.message}")
            null
        }
        if (raw.isNullOrBlank()) return 0
        // Unknown fields in the checkpoint are ignored (`ignoreUnknownKeys`);
        // a structurally malformed file throws out of `decodeFromString` and
        // is skipped entirely.
        val checkpoint = try {
            json.decodeFromString(PendingEditsCheckpointFile.serializer(), raw)
        } catch (e: Exception) {
            Logger.w(TAG, "checkpoint unreadable, ignoring: ${e.message}")
            return 0
        }
        // A checkpoint of any other version is left on disk untouched until the next save
        // overwrites it.
        if (checkpoint.version != 1) {
            Logger.i(TAG, "checkpoint version ${checkpoint.version} != 1; ignoring")
            return 0
        }

        var restored = 0
        var dropped = 0
        for (saved in checkpoint.edits) {
            val current = try {
                // An unreadable (null) target counts as empty content. A deleted file can
                // therefore still match an edit whose original was null or empty.
                fileSystem.readFile(saved.filePath) ?: ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.w(TAG, "could not re-read ${saved.filePath}: ${e.message}")
                dropped++
                continue
            }
            // A missing original (new-file edit) compares as empty content.
            val stillMatches = current == (saved.originalContent ?: "")
            if (!stillMatches) {
                dropped++
                continue
            }
            store.stage(
                PendingEdit(
                    filePath = saved.filePath,
                    originalContent = saved.originalContent,
                    newContent = saved.newContent,
                    rationale = saved.rationale,
                    id = saved.id,
                    createdAtMs = saved.createdAtMs,
                ),
            )
            restored++
        }
        // Stays silent when the checkpoint held no edits.
        if (restored > 0 || dropped > 0) {
            Logger.i(TAG, "restored $restored staged edit(s); dropped $dropped as stale")
        }
        return restored
    }

    internal fun checkpointPath(): String {
        val dbPath = platformProvider.databasePath
        // Both separators are accepted so Windows-style paths work too. For example,
        // "C:\data\app.db" gives "C:\data/pending-edits-checkpoint.json". A path with no
        // separator, or only a leading one (sep <= 0), yields the bare file name.
        val sep = maxOf(dbPath.lastIndexOf('/'), dbPath.lastIndexOf('\\'))
        val dbDir = if (sep > 0) dbPath.substring(0, sep) else return FILE_NAME
        return "$dbDir/$FILE_NAME"
    }

    private companion object {
        const val TAG = "PendingEditsCheckpoint"
        const val FILE_NAME = "pending-edits-checkpoint.json"
        /**
         * A burst of changes closer together than 750 ms produces one write of the latest set.
         * Changes in the last 750 ms before process death are not checkpointed.
         */
        const val WRITE_DEBOUNCE_MS = 750L
    }
}
