package com.seldaro.ai.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Log tag for this file; private, so other files keep their own.
 */
private const val TAG = "FtsSetup"

/**
 * Optional FTS5 index over the `chunks` table.
 *
 * `chunks_fts` is an external-content FTS5 table (`content='chunks'`) so the chunk
 * text is not duplicated; three triggers keep it in sync with every insert/delete/
 * update on `chunks`. All DDL is additive (`IF NOT EXISTS`).
 *
 * Bundled-SQLite FTS5 support varies by build:
 *  - availability is detected at runtime by checking sqlite_master and, if needed,
 *    trying to create the table and its triggers;
 *  - [searchChunkFiles] initializes lazily on first use;
 *  - every FTS failure (missing table, bad MATCH syntax) yields an empty result
 *    instead of propagating to callers.
 */
class FtsSetup(
    private val driverProvider: () -> SqlDriver? = { SqlDriverRegistry.driver },
) {

    data class FtsFileHit(
        val fileId: Long,
        val relativePath: String,
        val fullPath: String,
        val language: String?,
    )

    @Volatile
    var ftsAvailable: Boolean = false
        private set

    @Volatile
    private var initialized = false
    private val initMutex = Mutex()

    /**
     * Lazily detect FTS5 support and build the index objects once, on first use.
     * Safe to call repeatedly and concurrently.
     */
    suspend fun ensureInitialized() {
        if (initialized) return
        initMutex.withLock {
            // This is re-checked under the lock because another caller may have finished
            // initializing while this one waited.
            if (initialized) return
            val driver = driverProvider()
            // A null driver still marks initialization done, so FTS stays off for this instance.
            if (driver != null) {
                runCatching { createFtsObjects(driver) }
                    .onFailure {
                        Logger.w("FtsSetup", "FTS5 unavailable — falling back to LIKE search: ${it.message}")
                    }
                    .also { ftsAvailable = it.isSuccess }
                if (ftsAvailable) {
                    Logger.i("FtsSetup", "chunks_fts ready (FTS5 enabled)")
                }
            }
            initialized = true
        }
    }

    private suspend fun createFtsObjects(driver: SqlDriver) {
        val exists = driver.executeQuery(
            null,
            "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='chunks_fts'",
            { cursor -> cursor.next(); QueryResult.Value((cursor.getLong(0) ?: 0L) > 0L) },
            0,
        ).await()
        // An existing table skips creation and rebuild; the index is then kept current only by the
        // triggers.
        if (exists) return

        driver.execute(
            null,
            "CREATE VIRTUAL TABLE IF NOT EXISTS chunks_fts USING fts5(" +
                "content, content='chunks', content_rowid='id')",
            0,
        ).await()
        driver.execute(
            null,
            "CREATE TRIGGER IF NOT EXISTS chunks_fts_ai AFTER INSERT ON chunks BEGIN " +
                "INSERT INTO chunks_fts(rowid, content) VALUES (new.id, new.content); END",
            0,
        ).await()
        // For an external-content table, the 'delete' command must pass the old column values so
        // the matching tokens are removed.
        driver.execute(
            null,
            "CREATE TRIGGER IF NOT EXISTS chunks_fts_ad AFTER DELETE ON chunks BEGIN " +
                "INSERT INTO chunks_fts(chunks_fts, rowid, content) VALUES ('delete', old.id, old.content); END",
            0,
        ).await()
        // The old tokens are removed before the new ones are added, so an update never leaves both
        // versions indexed.
        driver.execute(
            null,
            "CREATE TRIGGER IF NOT EXISTS chunks_fts_au AFTER UPDATE ON chunks BEGIN " +
                "INSERT INTO chunks_fts(chunks_fts, rowid, content) VALUES ('delete', old.id, old.content); " +
                "INSERT INTO chunks_fts(rowid, content) VALUES (new.id, new.content); END",
            0,
        ).await()
        // Triggers only capture later changes, so rebuild fills the index from chunks rows that
        // already existed when the table was created.
        driver.execute(null, "INSERT INTO chunks_fts(chunks_fts) VALUES('rebuild')", 0).await()
    }

    /**
     * Rank files by FTS5 BM25 relevance, best first, deduplicated by file.
     * Returns empty when FTS5 is unavailable, the query has no usable terms,
     * or the MATCH fails.
     */
    suspend fun searchChunkFiles(
        query: String,
        directoryId: Long? = null,
        language: String? = null,
        limit: Long = 50L,
    ): List<FtsFileHit> {
        ensureInitialized()
        if (!ftsAvailable) return emptyList()
        // For example, `parse json` becomes `"parse"* "json"*`. Input that is only whitespace
        // yields an empty string.
        val match = toMatchExpression(query)
        if (match.isBlank()) return emptyList()

        // bm25() gives better matches lower scores. MIN keeps each file's best chunk, and the
        // ascending order puts the best file first.
        val filters = buildString {
            if (directoryId != null) append(" AND f.directoryId = ?")
            if (language != null) append(" AND f.language = ?")
        }
        // bm25() is only valid in a query over the FTS table itself, so it is
        // computed in a MATERIALIZED CTE that SQLite keeps separate from the outer join.
        val sql =
            "WITH r AS MATERIALIZED (" +
                "SELECT rowid AS chunkId, bm25(chunks_fts) AS rank FROM chunks_fts " +
                "WHERE chunks_fts MATCH ?" +
                ") " +
                "SELECT f.id, f.relativePath, f.fullPath, f.language, MIN(r.rank) AS bestRank " +
                "FROM r JOIN chunks c ON c.id = r.chunkId JOIN files f ON f.id = c.fileId " +
                "WHERE 1=1$filters GROUP BY f.id ORDER BY bestRank LIMIT ?"
        val driver = driverProvider() ?: return emptyList()
        return runCatching {
            driver.executeQuery(
                null,
                sql,
                { cursor ->
                    val hits = mutableListOf<FtsFileHit>()
                    while (cursor.next().value) {
                        // Rows with a null id or path are skipped, so fewer than limit hits may be
                        // returned.
                        val id = cursor.getLong(0) ?: continue
                        val rel = cursor.getString(1) ?: continue
                        val full = cursor.getString(2) ?: continue
                        hits += FtsFileHit(id, rel, full, cursor.getString(3))
                    }
                    QueryResult.Value(hits.toList())
                },
                (1 + (if (directoryId != null) 1 else 0) + (if (language != null) 1 else 0) + 1),
                {
                    var index = 0
                    bindString(index++, match)
                    if (directoryId != null) bindLong(index++, directoryId)
                    if (language != null) bindString(index++, language)
                    bindLong(index, limit)
                },
            ).await()
        }.getOrElse {
            // The query is cut to 64 characters in the log.
            Logger.w("FtsSetup", "chunks_fts MATCH failed for query='${query.take(64)}': ${it.message}")
            emptyList()
        }
    }

    /**
     * Turn raw user input into a *safe* FTS5 MATCH expression: each term is wrapped
     * in double quotes (so punctuation/operators in user text cannot break the
     * syntax or invoke NEAR/AND/OR/NOT) and given a trailing `*` for prefix
     * matching. Embedded quotes are doubled per FTS5 escaping.
     */
    private fun toMatchExpression(query: String): String =
        query.trim()
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .joinToString(" ") { term ->
                "\"" + term.replace("\"", "\"\"") + "\"*"
            }
}
