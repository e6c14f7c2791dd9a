/*
 * Indexes one repository path under a time budget and reports the result as a NodeIndexOutcome.
 * indexRepo first finds or registers the directory row through the repository. It then runs the
 * file indexer inside a timeout and keeps the last progress report, so a run that times out can
 * still give counts. Cancellation is rethrown at each step, while other errors become a Failed
 * outcome or a false embedding check.
 */
package com.seldaro.ai.indexer

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.ProjectPaths
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.withTimeoutOrNull

class HeadlessRepoIndexer(
    private val repository: AppDataRepository,
    private val fileIndexer: FileIndexer,
) {

    suspend fun indexRepo(
        repoPath: String,
        budgetMs: Long = DEFAULT_BUDGET_MS,
        onProgress: suspend (IndexProgress) -> Unit = {},
    ): NodeIndexOutcome {
        // A zero or negative budget returns before any database or indexing work.
        if (budgetMs <= 0L) {
            return NodeIndexOutcome.Skipped("indexing disabled for this run")
        }

        val folder = try {
            registerOrFind(repoPath)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (t: Throwable) {
            Logger.e(TAG, "Could not register $repoPath for indexing", t)
            return NodeIndexOutcome.Failed("could not register $repoPath (${t.message})")
        }

        // Holds the counts used by Partial and Indexed; if the indexer never reports progress,
        // both outcomes fall back to 0.
        var last: IndexProgress? = null
        val completed = try {
            withTimeoutOrNull(budgetMs) {
                fileIndexer.indexDirectory(folder) { progress ->
                    last = progress
                    onProgress(progress)
                }
                // Yields true on completion, so a null from withTimeoutOrNull can only mean the
                // budget ran out.
                true
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (t: Throwable) {
            Logger.e(TAG, "Indexing $repoPath failed", t)
            return NodeIndexOutcome.Failed(t.message ?: t::class.simpleName ?: "unknown error")
        }

        // A null result means the budget ran out before indexing finished.
        if (completed == null) {
            return NodeIndexOutcome.Partial(
                processedFiles = last?.processedFiles ?: 0,
                totalFiles = last?.totalFiles ?: 0,
            )
        }
        // semanticReady is true only when at least one embedding hash is stored for this
        // directory.
        return NodeIndexOutcome.Indexed(
            files = last?.totalFiles ?: 0,
            semanticReady = hasEmbeddings(folder.id),
            detail = last?.summary ?: "nothing to index",
        )
    }

    @Suppress("SwallowedException")
    private suspend fun hasEmbeddings(directoryId: Long): Boolean =
        try {
            repository.embeddingHashesForDirectory(directoryId).isNotEmpty()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (t: Throwable) {
            Logger.w(TAG, "Could not read embedding rows for directory $directoryId: ${t.message}")
            // A failed read counts as no embeddings, so it does not turn a finished run into a
            // failure.
            false
        }

    @Suppress("TooGenericExceptionThrown")
    private suspend fun registerOrFind(repoPath: String): IndexedDirectory {
        val canonical = ProjectPaths.canonical(repoPath)
        // Matching on canonical paths lets two spellings of one path reuse a single row, while a
        // new row stores the path as it was given.
        val existing = repository.fetchAllDirectories().firstOrNull { ProjectPaths.canonical(it.path) == canonical }
        if (existing != null) return existing
        val id = repository.insertDirectory(path = repoPath, name = displayNameOf(repoPath))
        return repository.fetchDirectoryById(id)
            ?: throw IllegalStateException("Indexed-directory row $id was not readable immediately after insert.")
    }

    private fun displayNameOf(repoPath: String): String {
        val canonical = ProjectPaths.canonical(repoPath)
        // For "/a/b" the tail is "b"; a blank tail falls back to the canonical path, then to the
        // raw input.
        val tail = canonical.substringAfterLast('/')
        return tail.ifBlank { canonical.ifBlank { repoPath } }
    }

    companion object {

        /**
         * 10 × 60 × 1000 = 600000 ms, which is ten minutes.
         */
        const val DEFAULT_BUDGET_MS: Long = 10 * 60 * 1000L
        private const val TAG = "HeadlessRepoIndexer"
    }
}
