package com.seldaro.ai.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Log tag; private, so it is visible only within this file.
 */
private const val TAG = "VectorIndex"

/**
 * The ANN (approximate nearest neighbour) layer over `chunk_embeddings`, backed by the `sqlite-vec`
 * extension. It is **additive**: callers keep the brute-force scan as the fallback, and every method
 * here returns "not used" rather than throwing when the extension can't be loaded.
 *
 * When [extensionPathProvider] returns a path, it is passed to `SELECT load_extension(?)` before the
 * extension is probed with `vec_version()`.
 *
 * The index is a *cache* derived from `chunk_embeddings`. `chunk_vec_meta` records the
 * `(model, dims)` that `chunk_vec` was built for; [isReadyFor] and [isComplete] tell the caller
 * whether the index can be consulted or the brute-force scan should run instead.
 */
class VectorIndex(
    private val driverProvider: () -> SqlDriver? = { SqlDriverRegistry.driver },
    private val extensionPathProvider: () -> String? = { null },
) {
    /** Whether the `sqlite-vec` extension loaded successfully on this platform. */
    @Volatile
    var vecAvailable: Boolean = false
        // Fields are written under the mutex (vecAvailable also on the first ensureSpace failure)
        // and read without it, so they are @Volatile.
        private set

    @Volatile
    private var initialized = false

    /** The (model, dims) the `chunk_vec` table is currently built for, or `null` when none is usable. */
    @Volatile
    private var builtModel: String? = null

    @Volatile
    private var builtDims: Int = 0

    private val mutex = Mutex()

    /**
     * Probe whether the `sqlite-vec` extension is usable. Idempotent; safe to call on every search.
     * A platform without the extension is a normal, supported configuration.
     */
    suspend fun ensureInitialized() {
        // This is an unlocked fast path. The check at 50 repeats it under the lock in case another
        // coroutine finished the probe while this one waited.
        if (initialized) return
        mutex.withLock {
            if (initialized) return
            val driver = driverProvider()
            if (driver == null) {
                // With no driver, the instance is still marked initialized and vecAvailable stays
                // false, so later calls never probe.
                initialized = true
                return
            }
            vecAvailable = runCatching { probeExtension(driver) }
                .onFailure { Logger.d("VectorIndex", "sqlite-vec probe failed: ${it.message}") }
                .getOrDefault(false)
            if (vecAvailable) {
                Logger.i("VectorIndex", "sqlite-vec available — ANN index enabled")
            } else {
                // Logged once so a disabled fast path is explicable.
                Logger.i("VectorIndex", "sqlite-vec not available — semantic search stays on the brute-force scan")
            }
            // This is set last so the fast path cannot return before vecAvailable has been
            // written.
            initialized = true
        }
    }

    /**
     * Make sure `chunk_vec` is present and built for [model] at [dims], rebuilding it if it was built
     * for a different model/dimension (or is missing). Returns whether ANN search is usable after the
     * call. A rebuild only creates the empty table and records the meta row; populating it is left
     * to the caller.
     */
    suspend fun ensureSpace(model: String, dims: Int): Boolean {
        if (dims <= 0) return false
        // This runs before taking the mutex because ensureInitialized locks the same Mutex, and
        // Mutex is not reentrant.
        ensureInitialized()
        if (!vecAvailable) return false
        if (builtModel == model && builtDims == dims) return true
        val driver = driverProvider() ?: return false
        return mutex.withLock {
            if (builtModel == model && builtDims == dims) return true
            runCatching {
                createMetaTable(driver)
                val current = readMeta(driver)
                // The meta row can outlive the vec table, so a matching row alone is not enough;
                // the table must also exist.
                if (current == null || current.first != model || current.second != dims || !vecTableExists(driver)) {
                    rebuildSpace(driver, model, dims)
                }
                // The cache is set only after the space is verified or rebuilt, so the unlocked
                // check at 79 sees it only on success.
                builtModel = model
                builtDims = dims
                true
            }.getOrElse { e ->
                Logger.w("VectorIndex", "Could not prepare the ANN space for $model/$dims — falling back: ${e.message}")
                // Once this is false, every method returns false or null for the rest of this
                // instance's life, because initialized stays true and the probe never reruns.
                vecAvailable = false
                false
            }
        }
    }

    /**
     * Whether `chunk_vec` exists and was built for exactly [model] at [dims], without creating or
     * rebuilding anything, so [search] stays read-only. Any failure reads as "not ready", which sends
     * the caller to the brute-force scan.
     */
    suspend fun isReadyFor(model: String, dims: Int): Boolean {
        // This runs outside the lock for the same reason as in ensureSpace: ensureInitialized
        // takes the same non-reentrant Mutex.
        ensureInitialized()
        if (!vecAvailable) return false
        if (builtModel == model && builtDims == dims) return true
        val driver = driverProvider() ?: return false
        return mutex.withLock {
            if (builtModel == model && builtDims == dims) return true
            runCatching {
                val current = readMeta(driver)
                val ready = current != null && current.first == model && current.second == dims && vecTableExists(driver)
                if (ready) {
                    builtModel = model
                    builtDims = dims
                }
                ready
            }.getOrDefault(false)
        }
    }

    /**
     * Whether `chunk_vec` currently holds at least [embeddingCount] rows, i.e. an interrupted or stale
     * backfill has not left a partial index behind. A shortfall means the ANN top-K could miss chunks,
     * so callers treat it as "use the brute-force scan".
     */
    suspend fun isComplete(embeddingCount: Long): Boolean {
        // This does not call ensureInitialized, so before the first probe it reports false.
        if (!vecAvailable) return false
        val rows = rowCount() ?: return false
        // An embeddingCount of 0 is always complete. Orphan rows can push the count past the real
        // total, which is why pruneOrphans exists.
        return rows >= embeddingCount
    }

    /** Row count of `chunk_vec`, or `null` when unavailable or the table is absent. */
    suspend fun rowCount(): Long? {
        if (!vecAvailable) return null
        val driver = driverProvider() ?: return null
        return runCatching {
            driver.executeQuery(null, "SELECT COUNT(*) FROM $VEC_TABLE", { c ->
                c.next()
                // COUNT(*) always yields exactly one row, so the result of next() is not checked.
                QueryResult.Value(c.getLong(0) ?: 0L)
            }, 0, null).await()
        }.getOrNull()
    }

    /**
     * Upsert one chunk's vector. `chunk_vec` is a vec0 virtual table, so this deletes then inserts.
     * Vectors whose size doesn't match the built dimension are ignored. Failures are only logged.
     */
    suspend fun upsert(chunkId: Long, vector: ByteArray) {
        if (!vecAvailable || builtDims <= 0) return
        // The vector must be float32 at the built dimension. For example, 384 dims needs 1536
        // bytes.
        if (vector.size != builtDims * BYTES_PER_FLOAT) return
        val driver = driverProvider() ?: return
        try {
            // Delete and insert are separate statements. If the insert fails, the chunk's row is
            // gone, and isComplete then sees the shortfall.
            driver.execute(null, "DELETE FROM $VEC_TABLE WHERE rowid = ?", 1) {
                bindLong(0, chunkId)
            }.await()
            driver.execute(
                null,
                "INSERT INTO $VEC_TABLE(rowid, embedding) VALUES (?, ?)",
                2,
            ) {
                bindLong(0, chunkId)
                bindBytes(1, vector)
            }.await()
        } catch (e: Throwable) {
            Logger.d("VectorIndex", "ANN upsert for chunk $chunkId failed: ${e.message}")
        }
    }

    /**
     * Drop ANN rows whose chunk is gone from `chunk_embeddings`, so orphans don't inflate [rowCount].
     * Best-effort; failures are only logged.
     */
    suspend fun pruneOrphans() {
        if (!vecAvailable) return
        val driver = driverProvider() ?: return
        runCatching {
            driver.execute(
                null,
                "DELETE FROM $VEC_TABLE WHERE rowid NOT IN (SELECT chunkId FROM chunk_embeddings)",
                0,
                null,
            ).await()
        }.onFailure { Logger.d("VectorIndex", "ANN orphan prune failed (harmless): ${it.message}") }
    }

    /**
     * The K-nearest-neighbour pass: the [limit] chunks whose embeddings are nearest to [queryVector],
     * optionally filtered to a [directoryId] and/or [language], joined back to file metadata. Returns
     * `null` when ANN is not ready for [model]/[dims] or the vector size doesn't match, so the caller
     * runs the brute-force scan. A query that fails mid-flight also returns `null`.
     *
     * [VecHit.cosine] is the cosine **similarity** (`1 - distance`).
     */
    suspend fun search(
        queryVector: ByteArray,
        model: String,
        dims: Int,
        directoryId: Long? = null,
        language: String? = null,
        limit: Int = 50,
    ): List<VecHit>? {
        if (!isReadyFor(model, dims)) return null
        if (queryVector.size != dims * BYTES_PER_FLOAT) return null
        val driver = driverProvider() ?: return null

        // The filters are applied after the KNN pass, so over-fetch `k` and let the WHERE clause narrow.
        val k = (limit * OVERFETCH).coerceIn(1L, MAX_K)
        val where = buildString {
            if (directoryId != null) append(" AND f.directoryId = ?")
            if (language != null) append(" AND f.language = ?")
        }
        // MATERIALIZED makes SQLite run the KNN query once as its own step, before the joins and
        // the directory/language filters narrow its rows.
        val sql =
            "WITH knn AS MATERIALIZED (" +
                "SELECT rowid AS chunkId, distance FROM $VEC_TABLE " +
                "WHERE embedding MATCH ? AND k = ?" +
                ") " +
                "SELECT knn.chunkId, knn.distance, c.startLine, c.endLine, " +
                "SUBSTR(c.content, 1, 200) AS snippet, f.fullPath, f.relativePath, f.language " +
                "FROM knn " +
                "JOIN chunks c ON c.id = knn.chunkId " +
                "JOIN files f ON f.id = c.fileId " +
                "WHERE 1=1$where " +
                "ORDER BY knn.distance LIMIT ?"
        // This must equal the number of `?` in the SQL: two for the KNN step, one for each filter
        // present, and one for LIMIT. For example, both filters set gives 5.
        val parameterCount = 2 + (if (directoryId != null) 1 else 0) + (if (language != null) 1 else 0) + 1

        return runCatching {
            driver.executeQuery(
                null,
                sql,
                { cursor ->
                    val hits = mutableListOf<VecHit>()
                    while (cursor.next().value) {
                        val chunkId = cursor.getLong(0) ?: continue
                        val distance = cursor.getDouble(1) ?: continue
                        // A row missing its id, distance, fullPath or relativePath is skipped by
                        // `continue`, so the result can hold fewer than limit hits. A distance of
                        // 0.2 becomes a similarity of 0.8.
                        hits.add(
                            VecHit(
                                chunkId = chunkId,
                                cosine = 1.0 - distance, // sqlite-vec reports cosine *distance*
                                startLine = cursor.getLong(2) ?: 0L,
                                endLine = cursor.getLong(3) ?: 0L,
                                snippet = cursor.getString(4).orEmpty(),
                                fullPath = cursor.getString(5) ?: continue,
                                relativePath = cursor.getString(6) ?: continue,
                                language = cursor.getString(7),
                            ),
                        )
                    }
                    QueryResult.Value(hits.toList())
                },
                parameterCount,
            ) {
                // Placeholders are bound in the order they appear in the SQL: embedding, k, the
                // optional directory and language filters, then LIMIT. The running index keeps a
                // skipped filter from shifting the later binds.
                var i = 0
                bindBytes(i++, queryVector)
                // k is limit × 4, clamped to 1..512. A limit of 50 binds 200, a limit of 0 binds
                // 1, and a limit of 200 binds 512. The KNN step caps the row count, so no more
                // than 512 hits ever come back.
                bindLong(i++, k)
                if (directoryId != null) bindLong(i++, directoryId)
                if (language != null) bindString(i++, language)
                bindLong(i, limit.toLong())
            }.await()
        }.getOrElse { e ->
            Logger.w("VectorIndex", "ANN search failed — falling back to the brute-force scan: ${e.message}")
            // Null means "use the brute-force scan". An empty list means ANN ran and nothing
            // passed the filters.
            null
        }
    }

    // --- internals ---------------------------------------------------------

    /**
     * Try to load the extension (when a path is provided) and confirm it with `vec_version()`.
     * A refused load is only logged; the result is whether `vec_version()` returns a version.
     */
    private suspend fun probeExtension(driver: SqlDriver): Boolean {
        val extensionPath = extensionPathProvider()
        if (extensionPath != null) {
            // A refused load is tolerated because the vec_version() probe alone decides
            // availability.
            runCatching {
                driver.executeQuery(
                    null,
                    "SELECT load_extension(?)",
                    { c -> c.next().let { QueryResult.Value(Unit) } },
                    1,
                ) { bindString(0, extensionPath) }.await()
            }.onFailure { Logger.d("VectorIndex", "load_extension('$extensionPath') refused: ${it.message}") }
        }
        // If vec_version() is not defined this throws, and ensureInitialized turns the exception
        // into false.
        val version = driver.executeQuery(null, "SELECT vec_version()", { c ->
            c.next()
            QueryResult.Value(c.getString(0))
        }, 0, null).await()
        if (version != null) Logger.i("VectorIndex", "sqlite-vec $version")
        return version != null
    }

    private suspend fun createMetaTable(driver: SqlDriver) {
        driver.execute(
            null,
            "CREATE TABLE IF NOT EXISTS $META_TABLE (" +
                "id INTEGER PRIMARY KEY, " +
                "model TEXT NOT NULL, " +
                "dims INTEGER NOT NULL" +
                ")",
            0,
        ).await()
    }

    /** The `(model, dims)` `chunk_vec` was built for, or `null` when no meta row exists. */
    private suspend fun readMeta(driver: SqlDriver): Pair<String, Int>? =
        driver.executeQuery(
            null,
            "SELECT model, dims FROM $META_TABLE WHERE id = 1",
            { c ->
                val meta = if (c.next().value) {
                    val model = c.getString(0)
                    val dims = c.getLong(1)
                    // dims is stored as INTEGER and read as Long. A row missing either column
                    // reads as no meta.
                    if (model != null && dims != null) model to dims.toInt() else null
                } else null
                QueryResult.Value(meta)
            },
            0,
            null,
        ).await()

    private suspend fun vecTableExists(driver: SqlDriver): Boolean =
        driver.executeQuery(
            null,
            "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='$VEC_TABLE'",
            { c ->
                c.next()
                QueryResult.Value((c.getLong(0) ?: 0L) > 0L)
            },
            0,
            null,
        ).await()

    /**
     * Drop `chunk_vec` and recreate it for [dims] + cosine, then record the meta row. The new table
     * is empty until it is backfilled.
     */
    private suspend fun rebuildSpace(driver: SqlDriver, model: String, dims: Int) {
        // Dropping the table discards every stored vector. isComplete stays false until the caller
        // backfills.
        driver.execute(null, "DROP TABLE IF EXISTS $VEC_TABLE", 0, null).await()
        driver.execute(
            null,
            "CREATE VIRTUAL TABLE $VEC_TABLE USING vec0(embedding float[$dims] distance_metric=cosine)",
            0,
            null,
        ).await()
        // The meta table holds a single row under id 1, which readMeta reads back.
        driver.execute(
            null,
            "INSERT OR REPLACE INTO $META_TABLE(id, model, dims) VALUES (1, ?, ?)",
            2,
        ) {
            bindString(0, model)
            bindLong(1, dims.toLong())
        }.await()
        Logger.i("VectorIndex", "Rebuilt $VEC_TABLE for $model (${dims}d, cosine) — backfill pending")
    }

    /** One ANN result: chunk identity + cosine similarity + display fields, joined from the DB. */
    data class VecHit(
        val chunkId: Long,
        val cosine: Double,
        val startLine: Long,
        val endLine: Long,
        val snippet: String,
        val fullPath: String,
        val relativePath: String,
        val language: String?,
    )

    companion object {
        const val VEC_TABLE = "chunk_vec"
        const val META_TABLE = "chunk_vec_meta"
        private const val BYTES_PER_FLOAT = 4
        /**
         * OVERFETCH gives headroom for rows the post-KNN filters drop, and MAX_K bounds the KNN
         * work per query.
         */
        private const val OVERFETCH = 4L
        private const val MAX_K = 512L
    }
}
