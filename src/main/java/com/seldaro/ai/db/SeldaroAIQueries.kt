/*
 * Wraps every SQL statement the app runs on its SQLite database behind typed Kotlin methods on one
 * SuspendingTransacterImpl. Reads go through select(), which builds a RowQuery holding the SQL
 * text, its arguments and the tables it reads; the query registers listeners on those tables and
 * runs the SQL only when awaited, mapping each row by column position. Writes go through write(),
 * which executes the statement, waits for the changed-row count and then notifies listeners of the
 * one table it names, so live queries over that table re-run. Both paths bind arguments by
 * position, so argument order must follow the order of the ? marks in each statement.
 */
package com.seldaro.ai.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The query set over the schema in `composeapp/SeldaroDatabaseImpl.kt`. Every value is a bound
 * parameter; reads return [Query] objects (awaited with `awaitAsList` / `awaitAsOne`), writes
 * suspend and return the number of rows changed.
 */
class SeldaroAIQueries(driver: SqlDriver) : SuspendingTransacterImpl(driver) {

    /**
     * Holds one read's SQL, arguments and table names; nothing runs until execute is called
     * through awaitAsList or awaitAsOne.
     */
    private inner class RowQuery<out T : Any>(
        private val tables: Array<String>,
        private val sql: String,
        private val args: List<Any?>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Registers on every listed table, so for example a write that notifies symbols also wakes
         * listFilesFiltered, whose per-file count reads that table.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener(*tables, listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(*tables, listener = listener)
        }

        /**
         * No identifier is passed, so the driver gets no cache key for this statement; args.size
         * tells it how many parameters bindAll fills.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(null, sql, mapper, args.size) { bindAll(args) }

        /**
         * Shows the SQL text, which is what appears when a query is logged or printed.
         */
        override fun toString(): String = "SeldaroAI.sq:$sql"
    }

    /**
     * The table list is split on commas without trimming, so names must be written with no spaces,
     * as "files,symbols"; trimIndent strips the margin of triple-quoted SQL.
     */
    private fun <T : Any> select(tables: String, sql: String, vararg args: Any?, mapper: (SqlCursor) -> T): Query<T> =
        RowQuery(tables.split(',').toTypedArray(), sql.trimIndent(), args.toList(), mapper)

    /**
     * Returns the driver's changed-row count, not a row id; use lastInsertRowId for a new row's
     * id.
     */
    private suspend fun write(table: String, sql: String, vararg args: Any?): Long {
        val text = sql.trimIndent()
        // The result is awaited before notifying, so listeners re-run only after the statement has
        // finished.
        val changed = driver.execute(null, text, args.size) { bindAll(args.toList()) }.await()
        // The notification key is the hash of the SQL text and only the one named table is
        // emitted, even when the statement's subquery reads other tables.
        notifyQueries(text.hashCode()) { emit -> emit(table) }
        return changed
    }

    /**
     * Index i is zero-based and maps to the statement's first parameter at 0; with numbered ?1, ?2
     * placeholders, index 0 fills ?1.
     */
    private fun SqlPreparedStatement.bindAll(args: List<Any?>) {
        args.forEachIndexed { i, value ->
            when (value) {
                // null binds through bindString and stores SQL NULL whatever the column's type. A
                // value of any type other than Long, Double, String or ByteArray, such as an Int,
                // matches no branch and binds nothing at its index, so callers pass Long.
                null -> bindString(i, null)
                is Long -> bindLong(i, value)
                is Double -> bindDouble(i, value)
                is String -> bindString(i, value)
                is ByteArray -> bindBytes(i, value)
            }
        }
    }

    /**
     * These throw NullPointerException on a NULL column, so they are used only where the column or
     * expression cannot be NULL; nullable columns use the plain getters.
     */
    private fun SqlCursor.long(i: Int): Long = getLong(i)!!
    private fun SqlCursor.str(i: Int): String = getString(i)!!
    private fun SqlCursor.dbl(i: Int): Double = getDouble(i)!!
    private fun SqlCursor.bytes(i: Int): ByteArray = getBytes(i)!!

    // ── Table row mappers (columns in declaration order) ────────────────────

    private val directories: (SqlCursor) -> Directories = { c ->
        Directories(c.long(0), c.str(1), c.str(2), c.getLong(3), c.long(4), c.getBytes(5))
    }
    /**
     * Reads columns by position in the table's declared order, because its queries use SELECT *;
     * adding or reordering a column shifts every index after it.
     */
    private val files: (SqlCursor) -> Files = { c ->
        Files(c.long(0), c.long(1), c.str(2), c.str(3), c.getString(4), c.getString(5), c.getLong(6), c.getLong(7), c.getLong(8), c.getString(9))
    }
    /**
     * Index 4 and the last two are nullable, matching the optional lineNumber, endLine and
     * parentSymbolId that insertSymbol accepts.
     */
    private val symbols: (SqlCursor) -> Symbols = { c ->
        Symbols(c.long(0), c.long(1), c.str(2), c.str(3), c.getLong(4), c.getString(5), c.getLong(6), c.getLong(7))
    }
    /**
     * Index 2 is symbolId and index 8 is parentChunkId, the two optional references insertChunk
     * takes; with id at 0, content sits at index 7.
     */
    private val chunks: (SqlCursor) -> Chunks = { c ->
        Chunks(c.long(0), c.long(1), c.getLong(2), c.str(3), c.getString(4), c.long(5), c.long(6), c.str(7), c.getLong(8))
    }
    private val imports: (SqlCursor) -> Imports = { c ->
        Imports(c.long(0), c.long(1), c.str(2), c.getString(3), c.getString(4))
    }
    /**
     * Order is id, kind, name, summary, payload, createdAt, updatedAt, origin, remoteId, syncedAt;
     * only origin among the sync columns is read as non-null.
     */
    private val kgEntities: (SqlCursor) -> Kg_entities = { c ->
        Kg_entities(c.long(0), c.str(1), c.str(2), c.getString(3), c.getString(4), c.long(5), c.long(6), c.str(7), c.getString(8), c.getLong(9))
    }
    /**
     * Positions follow the nine values insertConversationMessage writes, with toolName and
     * toolCallsJson as the nullable pair at 6 and 7.
     */
    private val messages: (SqlCursor) -> Conversation_messages = { c ->
        Conversation_messages(c.str(0), c.str(1), c.long(2), c.str(3), c.str(4), c.str(5), c.getString(6), c.getString(7), c.long(8))
    }
    /**
     * The 17 positions follow the value order of insertAgentRun, which also writes the table
     * positionally.
     */
    private val agentRuns: (SqlCursor) -> Agent_runs = { c ->
        Agent_runs(
            c.str(0), c.str(1), c.str(2), c.str(3), c.str(4), c.str(5), c.str(6), c.long(7), c.getLong(8),
            c.long(9), c.long(10), c.long(11), c.getString(12), c.getString(13), c.long(14), c.getString(15), c.getString(16),
        )
    }
    /**
     * The 24 positions follow the value order of upsertLineage; status and displayName at 20 and
     * 21 and the two timestamps are read as non-null.
     */
    private val lineage: (SqlCursor) -> Local_model_lineage = { c ->
        Local_model_lineage(
            c.str(0), c.str(1), c.str(2), c.str(3), c.str(4), c.str(5), c.getString(6), c.getLong(7), c.getString(8),
            c.getLong(9), c.getString(10), c.getLong(11), c.getString(12), c.getString(13), c.getString(14),
            c.getString(15), c.getString(16), c.getString(17), c.getString(18), c.getString(19), c.str(20), c.str(21),
            c.long(22), c.long(23),
        )
    }
    /**
     * The 40 positions follow the value order of insertTrainingJob; index 16 to 18 are the three
     * loss values, read as nullable doubles.
     */
    private val trainingJobs: (SqlCursor) -> Training_jobs = { c ->
        Training_jobs(
            c.str(0), c.str(1), c.str(2), c.getString(3), c.str(4), c.getString(5), c.getString(6), c.getLong(7),
            c.getString(8), c.str(9), c.getString(10), c.getString(11), c.str(12), c.long(13), c.long(14), c.getLong(15),
            c.getDouble(16), c.getDouble(17), c.getDouble(18), c.getLong(19), c.long(20), c.getString(21), c.getString(22),
            c.getString(23), c.getString(24), c.getString(25), c.getString(26), c.getString(27), c.getLong(28),
            c.getString(29), c.getString(30), c.getString(31), c.str(32), c.getString(33), c.long(34), c.long(35),
            c.getLong(36), c.long(37), c.getLong(38), c.getLong(39),
        )
    }
    /**
     * The 13 positions follow insertTrainingAttempt; jobId, attempt, ingestOffset and startedAt
     * are read as non-null.
     */
    private val trainingAttempts: (SqlCursor) -> Training_attempts = { c ->
        Training_attempts(
            c.str(0), c.long(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getString(5), c.getString(6), c.long(7),
            c.getLong(8), c.getLong(9), c.getString(10), c.long(11), c.getLong(12),
        )
    }
    /**
     * The 10 positions follow upsertTrainingDataset.
     */
    private val trainingDatasets: (SqlCursor) -> Training_datasets = { c ->
        Training_datasets(c.str(0), c.str(1), c.str(2), c.str(3), c.getString(4), c.long(5), c.long(6), c.str(7), c.getString(8), c.long(9))
    }

    /**
     * Builds a comma list of n markers: placeholders(3) gives "?, ?, ?". Used for positional
     * inserts and IN lists sized to the argument count.
     */
    private fun placeholders(n: Int): String = List(n) { "?" }.joinToString(", ")

    /**
     * SQLite reports the rowid of the latest successful insert on the same connection, so call it
     * right after the insert, in the same transaction; the write methods return changed rows, not
     * ids.
     */
    fun lastInsertRowId(): Query<Long> = select("", "SELECT last_insert_rowid()") { it.long(0) }

    // ── Directories ─────────────────────────────────────────────────────────

    fun fetchAllDirectories(): Query<Directories> =
        select("directories", "SELECT * FROM directories ORDER BY name", mapper = directories)

    /**
     * Returns at most one row when id is the rowid key; awaitAsOne fails when none matches.
     */
    fun fetchDirectoryById(id: Long): Query<Directories> =
        select("directories", "SELECT * FROM directories WHERE id = ?", id, mapper = directories)

    fun fetchDirectoryByPath(path: String): Query<Directories> =
        select("directories", "SELECT * FROM directories WHERE path = ?", path, mapper = directories)

    /**
     * Fetches only the id, for callers that need the key without decoding the bookmark blob.
     */
    fun fetchDirectoryIdByPath(path: String): Query<Long> =
        select("directories", "SELECT id FROM directories WHERE path = ?", path) { it.long(0) }

    /**
     * OR IGNORE means an insert that would break a uniqueness constraint adds nothing and returns
     * 0 instead of failing; the caller can then look the id up by path.
     */
    suspend fun insertDirectory(path: String, name: String, lastIndexed: Long?, fileCount: Long, bookmark: ByteArray?): Long =
        write("directories", "INSERT OR IGNORE INTO directories(path, name, lastIndexed, fileCount, bookmark) VALUES (?, ?, ?, ?, ?)",
            path, name, lastIndexed, fileCount, bookmark)

    /**
     * The bookmark blob may be set to null, which clears it.
     */
    suspend fun updateDirectoryBookmark(bookmark: ByteArray?, id: Long): Long =
        write("directories", "UPDATE directories SET bookmark = ? WHERE id = ?", bookmark, id)

    /**
     * lastIndexed may be null while fileCount is always written.
     */
    suspend fun updateDirectoryStats(lastIndexed: Long?, fileCount: Long, id: Long): Long =
        write("directories", "UPDATE directories SET lastIndexed = ?, fileCount = ? WHERE id = ?", lastIndexed, fileCount, id)

    /**
     * Only the directories row goes; rows in other tables that carry this directoryId are not
     * touched by this statement.
     */
    suspend fun deleteDirectory(id: Long): Long =
        write("directories", "DELETE FROM directories WHERE id = ?", id)

    /**
     * Notifies directories listeners only.
     */
    suspend fun clearAllDirectories(): Long = write("directories", "DELETE FROM directories")

    // ── Files ───────────────────────────────────────────────────────────────

    fun fetchFileByPath(fullPath: String): Query<Files> =
        select("files", "SELECT * FROM files WHERE fullPath = ? ORDER BY id DESC LIMIT 1", fullPath, mapper = files)

    /**
     * Ordered by relativePath so listings come out in path order.
     */
    fun fetchFilesByDirectoryId(directoryId: Long): Query<Files> =
        select("files", "SELECT * FROM files WHERE directoryId = ? ORDER BY relativePath", directoryId, mapper = files)

    /**
     * Fetches only id and fullPath, a light list for deciding which rows to remove or re-index.
     */
    fun fetchFileIdsAndPathsByDirectoryId(directoryId: Long): Query<FetchFileIdsAndPathsByDirectoryId> =
        select("files", "SELECT id, fullPath FROM files WHERE directoryId = ? ORDER BY id", directoryId) { c ->
            FetchFileIdsAndPathsByDirectoryId(c.long(0), c.str(1))
        }

    /**
     * COUNT always returns one row, 0 for an empty or unknown directory.
     */
    fun countFilesForDirectory(directoryId: Long): Query<Long> =
        select("files", "SELECT COUNT(*) FROM files WHERE directoryId = ?", directoryId) { it.long(0) }

    /**
     * contentHash is nullable, so a file indexed without a hash comes back with null and cannot
     * match a fresh hash.
     */
    fun existingFileHashes(directoryId: Long): Query<ExistingFileHashes> =
        select("files", "SELECT fullPath, contentHash FROM files WHERE directoryId = ?", directoryId) { c ->
            ExistingFileHashes(c.str(0), c.getString(1))
        }

    /**
     * Size and modification time let a caller skip unchanged files without reading content; both
     * columns may be null.
     */
    fun existingFileMeta(directoryId: Long): Query<ExistingFileMeta> =
        select("files", "SELECT fullPath, sizeBytes, modifiedDate FROM files WHERE directoryId = ?", directoryId) { c ->
            ExistingFileMeta(c.str(0), c.getLong(1), c.getLong(2))
        }

    /**
     * A plain insert with no conflict clause; fetchFileByPath returns the highest id when rows
     * share a path.
     */
    suspend fun insertFile(
        directoryId: Long, relativePath: String, fullPath: String, content: String?, language: String?,
        sizeBytes: Long?, modifiedDate: Long?, lastIndexed: Long?, contentHash: String?,
    ): Long = write(
        "files",
        """
        INSERT INTO files(directoryId, relativePath, fullPath, content, language, sizeBytes, modifiedDate, lastIndexed, contentHash)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """,
        directoryId, relativePath, fullPath, content, language, sizeBytes, modifiedDate, lastIndexed, contentHash,
    )

    /**
     * Removes only the files row; symbols, chunks and other rows keyed by this file id need their
     * own delete calls.
     */
    suspend fun deleteFileById(fileId: Long): Long = write("files", "DELETE FROM files WHERE id = ?", fileId)

    /**
     * Removes every file row of one directory in one statement.
     */
    suspend fun deleteFilesForDirectory(directoryId: Long): Long =
        write("files", "DELETE FROM files WHERE directoryId = ?", directoryId)

    suspend fun clearAllFiles(): Long = write("files", "DELETE FROM files")

    /**
     * One row always, 0 when the table is empty.
     */
    fun totalFileCount(): Query<Long> = select("files", "SELECT COUNT(*) FROM files") { it.long(0) }

    /**
     * Files with no language group together under a null key, so the first column is read as
     * nullable; groups come largest first.
     */
    fun languageCountsForDirectory(directoryId: Long): Query<LanguageCountsForDirectory> =
        select("files", "SELECT language, COUNT(*) FROM files WHERE directoryId = ? GROUP BY language ORDER BY COUNT(*) DESC", directoryId) { c ->
            LanguageCountsForDirectory(c.getString(0), c.long(1))
        }

    /**
     * The last column counts each file's symbols with a correlated subquery, which is why
     * listFilesFiltered also listens to symbols.
     */
    private val fileListColumns =
        "f.id, f.relativePath, f.fullPath, f.language, f.sizeBytes, (SELECT COUNT(*) FROM symbols s WHERE s.fileId = f.id)"

    /** Each filter applies when given; [pattern] is a glob matched against the full path. */
    fun listFilesFiltered(directoryId: Long?, pattern: String?, language: String?, limit: Long, offset: Long): Query<ListFilesBasic> =
        select("files,symbols", "SELECT $fileListColumns FROM files f WHERE (? IS NULL OR f.directoryId = ?) AND (? IS NULL OR f.fullPath GLOB ?) " +
            "AND (? IS NULL OR f.language = ?) ORDER BY f.relativePath LIMIT ? OFFSET ?",
            directoryId, directoryId, pattern, pattern, language, language, limit, offset) { c ->
            ListFilesBasic(c.long(0), c.str(1), c.str(2), c.getString(3), c.getLong(4), c.long(5))
        }

    /**
     * Same shape as fileListColumns but counts chunks, so these listings listen to chunks as well.
     */
    private val chunkListColumns =
        "f.id, f.relativePath, f.fullPath, f.language, f.sizeBytes, (SELECT COUNT(*) FROM chunks c WHERE c.fileId = f.id)"

    /**
     * Limit and offset page the listing; with 250 files, limit 100 and offset 200 returns the last
     * 50.
     */
    fun listFilesWithChunks(limit: Long, offset: Long): Query<ListFilesWithChunks> =
        select("files,chunks", "SELECT $chunkListColumns FROM files f ORDER BY f.relativePath LIMIT ? OFFSET ?", limit, offset) { c ->
            ListFilesWithChunks(c.long(0), c.str(1), c.str(2), c.getString(3), c.getLong(4), c.long(5))
        }

    /**
     * The directory filter is applied before ordering and paging.
     */
    fun listFilesWithChunksForDirectory(directoryId: Long, limit: Long, offset: Long): Query<ListFilesWithChunksForDirectory> =
        select("files,chunks", "SELECT $chunkListColumns FROM files f WHERE f.directoryId = ? ORDER BY f.relativePath LIMIT ? OFFSET ?",
            directoryId, limit, offset) { c ->
            ListFilesWithChunksForDirectory(c.long(0), c.str(1), c.str(2), c.getString(3), c.getLong(4), c.long(5))
        }

    // ── Text search (LIKE over content and path) ────────────────────────────

    private val textHitColumns = "SELECT id, relativePath, fullPath, language FROM files WHERE (content LIKE ? OR relativePath LIKE ?)"

    /**
     * The caller supplies the LIKE patterns, wildcards included, such as "%parse%" for both;
     * SQLite LIKE ignores case for ASCII letters.
     */
    fun searchTextBasic(content: String, relativePath: String, limit: Long): Query<SearchTextBasic> =
        select("files", "$textHitColumns ORDER BY relativePath LIMIT ?", content, relativePath, limit) { c ->
            SearchTextBasic(c.long(0), c.str(1), c.str(2), c.getString(3))
        }

    /**
     * Adds a directory filter to the same content-or-path match.
     */
    fun searchTextWithDirectory(content: String, relativePath: String, directoryId: Long, limit: Long): Query<SearchTextWithDirectory> =
        select("files", "$textHitColumns AND directoryId = ? ORDER BY relativePath LIMIT ?", content, relativePath, directoryId, limit) { c ->
            SearchTextWithDirectory(c.long(0), c.str(1), c.str(2), c.getString(3))
        }

    /**
     * Adds a language filter; files with a null language never match it.
     */
    fun searchTextWithLanguage(content: String, relativePath: String, language: String, limit: Long): Query<SearchTextWithLanguage> =
        select("files", "$textHitColumns AND language = ? ORDER BY relativePath LIMIT ?", content, relativePath, language, limit) { c ->
            SearchTextWithLanguage(c.long(0), c.str(1), c.str(2), c.getString(3))
        }

    /**
     * Applies both filters; the argument order follows the markers: two patterns, directory,
     * language, limit.
     */
    fun searchTextWithDirectoryAndLanguage(
        content: String, relativePath: String, directoryId: Long, language: String, limit: Long,
    ): Query<SearchTextWithDirectoryAndLanguage> =
        select("files", "$textHitColumns AND directoryId = ? AND language = ? ORDER BY relativePath LIMIT ?",
            content, relativePath, directoryId, language, limit) { c ->
            SearchTextWithDirectoryAndLanguage(c.long(0), c.str(1), c.str(2), c.getString(3))
        }

    // ── Symbols ─────────────────────────────────────────────────────────────

    suspend fun insertSymbol(
        fileId: Long, name: String, kind: String, lineNumber: Long?, signature: String?, endLine: Long?, parentSymbolId: Long?,
    ): Long = write(
        "symbols",
        "INSERT INTO symbols(fileId, name, kind, lineNumber, signature, endLine, parentSymbolId) VALUES (?, ?, ?, ?, ?, ?, ?)",
        fileId, name, kind, lineNumber, signature, endLine, parentSymbolId,
    )

    /**
     * Removes the file's symbols; deleteCrossReferencesForSymbol and deleteTypeRelationsForFile
     * find their rows through this table, so they must run before it.
     */
    suspend fun deleteSymbolsForFile(fileId: Long): Long = write("symbols", "DELETE FROM symbols WHERE fileId = ?", fileId)

    /**
     * Empties symbols and notifies only symbols listeners.
     */
    suspend fun clearSymbols(): Long = write("symbols", "DELETE FROM symbols")

    /**
     * One row always, 0 when empty.
     */
    fun totalSymbolCount(): Query<Long> = select("symbols", "SELECT COUNT(*) FROM symbols") { it.long(0) }

    /**
     * Counts symbols of a directory through their file; symbols whose file row is gone are not
     * counted.
     */
    fun symbolCountForDirectory(directoryId: Long): Query<Long> =
        select("symbols,files", "SELECT COUNT(*) FROM symbols s JOIN files f ON f.id = s.fileId WHERE f.directoryId = ?", directoryId) {
            it.long(0)
        }

    /**
     * When several symbols share the name in the directory, the lowest id is returned; no match
     * gives an empty result.
     */
    fun symbolIdByNameInDirectory(name: String, directoryId: Long): Query<Long> =
        select("symbols,files",
            "SELECT s.id FROM symbols s JOIN files f ON f.id = s.fileId WHERE s.name = ? AND f.directoryId = ? ORDER BY s.id LIMIT 1",
            name, directoryId) { it.long(0) }

    /**
     * In SQLite NULL sorts first, so symbols without a line number come before the rest.
     */
    fun symbolsForFile(fileId: Long): Query<Symbols> =
        select("symbols", "SELECT * FROM symbols WHERE fileId = ? ORDER BY lineNumber", fileId, mapper = symbols)

    /**
     * Files with a null language are excluded, which is why the language column is read as
     * non-null.
     */
    fun symbolCountsByLanguage(): Query<SymbolCountsByLanguage> =
        select("symbols,files",
            "SELECT f.language, COUNT(*) FROM symbols s JOIN files f ON f.id = s.fileId WHERE f.language IS NOT NULL GROUP BY f.language") { c ->
            SymbolCountsByLanguage(c.str(0), c.long(1))
        }

    /**
     * Matches the file by exact full path and returns its symbols in line order, kinds and
     * signatures included.
     */
    fun getFileStructure(fullPath: String): Query<GetFileStructure> =
        select("symbols,files",
            "SELECT s.name, s.kind, s.lineNumber, s.endLine, s.signature FROM symbols s JOIN files f ON f.id = s.fileId WHERE f.fullPath = ? ORDER BY s.lineNumber",
            fullPath) { c ->
            GetFileStructure(c.str(0), c.str(1), c.getLong(2), c.getLong(3), c.getString(4))
        }

    /**
     * Base of the four symbol searches; each appends its filters and ORDER BY, so the first two
     * parameters are always the name and signature patterns.
     */
    private val symbolHitSql =
        "SELECT s.id, s.name, s.kind, s.lineNumber, s.signature, f.relativePath, f.fullPath FROM symbols s JOIN files f ON f.id = s.fileId " +
            "WHERE (s.name LIKE ? OR s.signature LIKE ?)"

    /**
     * Both patterns are LIKE patterns from the caller; a symbol matches when either its name or
     * its signature fits.
     */
    fun searchSymbolsBasic(name: String, signature: String, limit: Long, offset: Long): Query<SearchSymbolsBasic> =
        select("symbols,files", "$symbolHitSql ORDER BY s.name LIMIT ? OFFSET ?", name, signature, limit, offset) { c ->
            SearchSymbolsBasic(c.long(0), c.str(1), c.str(2), c.getLong(3), c.getString(4), c.str(5), c.str(6))
        }

    /**
     * Adds an exact kind filter, placed after the two patterns and before limit and offset.
     */
    fun searchSymbolsWithKind(name: String, signature: String, kind: String, limit: Long, offset: Long): Query<SearchSymbolsWithKind> =
        select("symbols,files", "$symbolHitSql AND s.kind = ? ORDER BY s.name LIMIT ? OFFSET ?", name, signature, kind, limit, offset) { c ->
            SearchSymbolsWithKind(c.long(0), c.str(1), c.str(2), c.getLong(3), c.getString(4), c.str(5), c.str(6))
        }

    /**
     * Adds a directory filter through the joined file row.
     */
    fun searchSymbolsWithDirectory(name: String, signature: String, directoryId: Long, limit: Long, offset: Long): Query<SearchSymbolsWithDirectory> =
        select("symbols,files", "$symbolHitSql AND f.directoryId = ? ORDER BY s.name LIMIT ? OFFSET ?",
            name, signature, directoryId, limit, offset) { c ->
            SearchSymbolsWithDirectory(c.long(0), c.str(1), c.str(2), c.getLong(3), c.getString(4), c.str(5), c.str(6))
        }

    /**
     * Kind comes before directory in the argument list, matching the order of the markers.
     */
    fun searchSymbolsWithKindAndDirectory(
        name: String, signature: String, kind: String, directoryId: Long, limit: Long, offset: Long,
    ): Query<SearchSymbolsWithKindAndDirectory> =
        select("symbols,files", "$symbolHitSql AND s.kind = ? AND f.directoryId = ? ORDER BY s.name LIMIT ? OFFSET ?",
            name, signature, kind, directoryId, limit, offset) { c ->
            SearchSymbolsWithKindAndDirectory(c.long(0), c.str(1), c.str(2), c.getLong(3), c.getString(4), c.str(5), c.str(6))
        }

    // ── Chunks ──────────────────────────────────────────────────────────────

    suspend fun insertChunk(
        fileId: Long, symbolId: Long?, chunkType: String, name: String?, startLine: Long, endLine: Long, content: String, parentChunkId: Long?,
    ): Long = write(
        "chunks",
        "INSERT INTO chunks(fileId, symbolId, kind, name, startLine, endLine, content, parentChunkId) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        fileId, symbolId, chunkType, name, startLine, endLine, content, parentChunkId,
    )

    /**
     * Removes the file's chunks; deleteEmbeddingsForFile finds its rows through this table and
     * must run first.
     */
    suspend fun deleteChunksForFile(fileId: Long): Long = write("chunks", "DELETE FROM chunks WHERE fileId = ?", fileId)

    /**
     * Empties chunks and notifies only chunks listeners.
     */
    suspend fun clearChunks(): Long = write("chunks", "DELETE FROM chunks")

    /**
     * One row always, 0 when empty.
     */
    fun totalChunkCount(): Query<Long> = select("chunks", "SELECT COUNT(*) FROM chunks") { it.long(0) }

    /**
     * Returns a 200-character preview of content, with substr counting from 1, for browsing
     * without loading whole chunks.
     */
    fun listChunks(limit: Long, offset: Long): Query<ListChunks> =
        select("chunks", "SELECT id, kind, name, startLine, endLine, substr(content, 1, 200) FROM chunks ORDER BY id LIMIT ? OFFSET ?",
            limit, offset) { c ->
            ListChunks(c.long(0), c.str(1), c.getString(2), c.long(3), c.long(4), c.str(5))
        }

    /**
     * Full chunk text in line order, with the id breaking ties between chunks that start on the
     * same line.
     */
    fun listChunksForFile(fileId: Long): Query<ListChunksForFile> =
        select("chunks", "SELECT id, kind, name, startLine, endLine, content FROM chunks WHERE fileId = ? ORDER BY startLine, id", fileId) { c ->
            ListChunksForFile(c.long(0), c.str(1), c.getString(2), c.long(3), c.long(4), c.str(5))
        }

    /**
     * Matches the chunk name exactly across all files and returns every match, oldest id first.
     */
    fun getChunkBySymbolName(name: String): Query<Chunks> =
        select("chunks", "SELECT * FROM chunks WHERE name = ? ORDER BY id", name, mapper = chunks)

    /**
     * Narrows the name match to one file by its full path.
     */
    fun getChunkBySymbolNameAndFile(name: String, fullPath: String): Query<Chunks> =
        select("chunks,files",
            "SELECT c.* FROM chunks c JOIN files f ON f.id = c.fileId WHERE c.name = ? AND f.fullPath = ? ORDER BY c.id",
            name, fullPath, mapper = chunks)

    /**
     * Returns the first chunk by id with that name plus its file's full path at column 9, after
     * the nine chunk columns.
     */
    fun chunkForSymbolName(name: String): Query<ChunkForSymbolName> =
        select("chunks,files",
            "SELECT c.*, f.fullPath FROM chunks c JOIN files f ON f.id = c.fileId WHERE c.name = ? ORDER BY c.id LIMIT 1", name) { c ->
            ChunkForSymbolName(c.long(0), c.long(1), c.getLong(2), c.str(3), c.getString(4), c.long(5), c.long(6), c.str(7), c.getLong(8), c.str(9))
        }

    /** Places that reference a symbol named [name]. */
    fun callersForSymbol(name: String, limit: Long): Query<CallersForSymbol> =
        select("cross_references,symbols,files",
            """
            SELECT f.fullPath, f.relativePath, r.lineNumber, r.context
            FROM cross_references r JOIN symbols s ON s.id = r.symbolId JOIN files f ON f.id = r.referencingFileId
            WHERE s.name = ? ORDER BY f.relativePath, r.lineNumber LIMIT ?
            """,
            name, limit) { c ->
            CallersForSymbol(c.str(0), c.str(1), c.long(2), c.getString(3))
        }

    /** Symbols called from the body of a symbol named [name], other than [name] itself. */
    fun calleesForSymbol(name: String, calleeName: String, limit: Long): Query<CalleesForSymbol> =
        select("call_edges,symbols",
            """
            SELECT DISTINCT t.name, t.kind
            FROM call_edges e JOIN symbols s ON s.id = e.callerSymbolId
            JOIN symbols t ON t.id = COALESCE(e.calleeSymbolId, (SELECT MIN(x.id) FROM symbols x WHERE x.name = e.calleeName))
            WHERE s.name = ? AND t.name <> ? LIMIT ?
            """,
            name, calleeName, limit) { c ->
            CalleesForSymbol(c.str(0), c.str(1))
        }

    /** Test files whose path says test and whose text mentions [name]. */
    fun testsForSymbol(name: String, limit: Long): Query<TestsForSymbol> =
        select("files",
            "SELECT fullPath, relativePath FROM files WHERE relativePath LIKE '%test%' AND instr(content, ?) > 0 ORDER BY relativePath LIMIT ?",
            name, limit) { c ->
            TestsForSymbol(c.str(0), c.str(1))
        }

    // ── Imports and file dependencies ───────────────────────────────────────

    suspend fun insertImport(fileId: Long, importedName: String, importedPath: String?, importKind: String?): Long =
        write("imports", "INSERT INTO imports(fileId, importedName, importedPath, kind) VALUES (?, ?, ?, ?)",
            fileId, importedName, importedPath, importKind)

    /**
     * Deletes by the importing file; imports of this file held by other files stay.
     */
    suspend fun deleteImportsForFile(fileId: Long): Long = write("imports", "DELETE FROM imports WHERE fileId = ?", fileId)

    /**
     * Empties imports and notifies only imports listeners.
     */
    suspend fun clearImports(): Long = write("imports", "DELETE FROM imports")

    /**
     * Returns a file's imports in insertion order.
     */
    fun getImportsForFile(fileId: Long): Query<Imports> =
        select("imports", "SELECT * FROM imports WHERE fileId = ? ORDER BY id", fileId, mapper = imports)

    /** Full paths of the files holding an import of [importedPath] or [importedName]. */
    fun getImportedBy(importedPath: String, importedName: String?): Query<String> =
        select("imports,files",
            "SELECT DISTINCT f.fullPath FROM imports i JOIN files f ON f.id = i.fileId WHERE i.importedPath = ? OR i.importedName = ? ORDER BY f.fullPath",
            importedPath, importedName) { it.str(0) }

    /**
     * OR IGNORE drops a pair that breaks a uniqueness constraint, returning 0 instead of failing.
     */
    suspend fun insertFileDependency(sourceFileId: Long, targetFileId: Long): Long =
        write("file_dependencies", "INSERT OR IGNORE INTO file_dependencies(sourceFileId, targetFileId) VALUES (?, ?)", sourceFileId, targetFileId)

    /**
     * Removes only the edges leaving this file; edges pointing at it from other files remain.
     */
    suspend fun deleteFileDependenciesForFile(sourceFileId: Long): Long =
        write("file_dependencies", "DELETE FROM file_dependencies WHERE sourceFileId = ?", sourceFileId)

    /**
     * Empties file_dependencies.
     */
    suspend fun clearFileDependencies(): Long = write("file_dependencies", "DELETE FROM file_dependencies")

    /**
     * Follows edges outward: the files that file fileId depends on.
     */
    fun getDependenciesForFile(fileId: Long): Query<GetDependenciesForFile> =
        select("file_dependencies,files",
            "SELECT f.relativePath, f.fullPath FROM file_dependencies d JOIN files f ON f.id = d.targetFileId WHERE d.sourceFileId = ? ORDER BY f.relativePath",
            fileId) { c -> GetDependenciesForFile(c.str(0), c.str(1)) }

    /**
     * Follows edges inward: the files that depend on file fileId.
     */
    fun getDependentsOfFile(fileId: Long): Query<GetDependentsOfFile> =
        select("file_dependencies,files",
            "SELECT f.relativePath, f.fullPath FROM file_dependencies d JOIN files f ON f.id = d.sourceFileId WHERE d.targetFileId = ? ORDER BY f.relativePath",
            fileId) { c -> GetDependentsOfFile(c.str(0), c.str(1)) }

    // ── Cross references ────────────────────────────────────────────────────

    suspend fun insertCrossReference(symbolId: Long, referencingFileId: Long, lineNumber: Long, context: String?): Long =
        write("cross_references", "INSERT INTO cross_references(symbolId, referencingFileId, lineNumber, context) VALUES (?, ?, ?, ?)",
            symbolId, referencingFileId, lineNumber, context)

    /**
     * Removes references made from inside this file, whichever file declares the symbol.
     */
    suspend fun deleteCrossReferencesForFile(referencingFileId: Long): Long =
        write("cross_references", "DELETE FROM cross_references WHERE referencingFileId = ?", referencingFileId)

    /** Removes the references that point at symbols declared in file [fileId]. */
    suspend fun deleteCrossReferencesForSymbol(fileId: Long): Long =
        write("cross_references", "DELETE FROM cross_references WHERE symbolId IN (SELECT id FROM symbols WHERE fileId = ?)", fileId)

    /**
     * Empties cross_references.
     */
    suspend fun clearCrossReferences(): Long = write("cross_references", "DELETE FROM cross_references")

    /**
     * One row always, 0 when the symbol has no references.
     */
    fun crossReferenceCountForSymbol(symbolId: Long): Query<Long> =
        select("cross_references", "SELECT COUNT(*) FROM cross_references WHERE symbolId = ?", symbolId) { it.long(0) }

    /**
     * Base of the name-based reference lookups; matching is on the symbol's name, so references to
     * every symbol sharing that name are returned.
     */
    private val referenceSql =
        "SELECT r.lineNumber, r.context, f.relativePath, f.fullPath, s.name, s.kind FROM cross_references r " +
            "JOIN symbols s ON s.id = r.symbolId JOIN files f ON f.id = r.referencingFileId WHERE s.name = ?"

    /**
     * Ordered by file path and then line, so one file's references stay together.
     */
    fun findReferencesForSymbolName(name: String): Query<FindReferencesForSymbolName> =
        select("cross_references,symbols,files", "$referenceSql ORDER BY f.relativePath, r.lineNumber", name) { c ->
            FindReferencesForSymbolName(c.long(0), c.getString(1), c.str(2), c.str(3), c.str(4), c.str(5))
        }

    /**
     * Filters on the directory of the referencing file, not of the declaring one.
     */
    fun findReferencesForSymbolNameInDirectory(name: String, directoryId: Long): Query<FindReferencesForSymbolNameInDirectory> =
        select("cross_references,symbols,files", "$referenceSql AND f.directoryId = ? ORDER BY f.relativePath, r.lineNumber", name, directoryId) { c ->
            FindReferencesForSymbolNameInDirectory(c.long(0), c.getString(1), c.str(2), c.str(3), c.str(4), c.str(5))
        }

    // ── Type relations ──────────────────────────────────────────────────────

    suspend fun insertTypeRelation(childSymbolId: Long, parentName: String, parentSymbolId: Long?, relation: String): Long =
        write("type_relations", "INSERT INTO type_relations(childSymbolId, parentName, parentSymbolId, kind) VALUES (?, ?, ?, ?)",
            childSymbolId, parentName, parentSymbolId, relation)

    /**
     * Finds the relations through symbols of this file, so it must run before deleteSymbolsForFile
     * or it matches nothing.
     */
    suspend fun deleteTypeRelationsForFile(fileId: Long): Long =
        write("type_relations", "DELETE FROM type_relations WHERE childSymbolId IN (SELECT id FROM symbols WHERE fileId = ?)", fileId)

    /**
     * Empties type_relations.
     */
    suspend fun clearTypeRelations(): Long = write("type_relations", "DELETE FROM type_relations")

    /**
     * Matches on the parent's name as written, not on parentSymbolId, so relations not yet
     * resolved are found too; the last column is the relation kind.
     */
    fun getChildrenOfType(parentName: String): Query<GetChildrenOfType> =
        select("type_relations,symbols,files",
            """
            SELECT s.id, s.name, s.kind, s.lineNumber, s.signature, f.relativePath, f.fullPath, t.kind
            FROM type_relations t JOIN symbols s ON s.id = t.childSymbolId JOIN files f ON f.id = s.fileId
            WHERE t.parentName = ? ORDER BY s.name
            """,
            parentName) { c ->
            GetChildrenOfType(c.long(0), c.str(1), c.str(2), c.getLong(3), c.getString(4), c.str(5), c.str(6), c.str(7))
        }

    /**
     * Returns the parents declared by every symbol with this name, with a null parentSymbolId
     * where the parent is unresolved.
     */
    fun getParentsOfType(symbolName: String): Query<GetParentsOfType> =
        select("type_relations,symbols",
            "SELECT t.parentName, t.kind, t.parentSymbolId FROM type_relations t JOIN symbols s ON s.id = t.childSymbolId WHERE s.name = ? ORDER BY t.id",
            symbolName) { c ->
            GetParentsOfType(c.str(0), c.str(1), c.getLong(2))
        }

    /**
     * Returns up to limit relations still lacking parentSymbolId in one directory, oldest first,
     * along with the child's file id for resolving the parent name.
     */
    fun unresolvedTypeRelationsForDirectory(directoryId: Long, limit: Long): Query<UnresolvedTypeRelationsForDirectory> =
        select("type_relations,symbols,files",
            """
            SELECT t.id, s.fileId, t.parentName FROM type_relations t JOIN symbols s ON s.id = t.childSymbolId
            JOIN files f ON f.id = s.fileId WHERE t.parentSymbolId IS NULL AND f.directoryId = ? ORDER BY t.id LIMIT ?
            """,
            directoryId, limit) { c ->
            UnresolvedTypeRelationsForDirectory(c.long(0), c.long(1), c.str(2))
        }

    /**
     * Sets the resolved parent id of one relation; writing null leaves it among the unresolved
     * rows.
     */
    suspend fun resolveTypeRelationParent(parentSymbolId: Long?, id: Long): Long =
        write("type_relations", "UPDATE type_relations SET parentSymbolId = ? WHERE id = ?", parentSymbolId, id)

    // ── Call edges ──────────────────────────────────────────────────────────

    suspend fun insertCallEdge(callerSymbolId: Long, callerFileId: Long, calleeName: String, calleeSymbolId: Long?, lineNumber: Long): Long =
        write("call_edges", "INSERT INTO call_edges(callerSymbolId, callerFileId, calleeName, calleeSymbolId, lineNumber) VALUES (?, ?, ?, ?, ?)",
            callerSymbolId, callerFileId, calleeName, calleeSymbolId, lineNumber)

    /**
     * Deletes by the caller's file, so edges from other files into this one remain.
     */
    suspend fun deleteCallEdgesForFile(fileId: Long): Long =
        write("call_edges", "DELETE FROM call_edges WHERE callerFileId = ?", fileId)

    /**
     * Empties call_edges.
     */
    suspend fun clearCallEdges(): Long = write("call_edges", "DELETE FROM call_edges")

    /**
     * Returns one symbol's outgoing calls in line order; calleeSymbolId is null where the callee
     * is unresolved.
     */
    fun getCalleesForSymbol(symbolId: Long): Query<GetCalleesForSymbol> =
        select("call_edges,files",
            "SELECT e.calleeName, e.lineNumber, e.calleeSymbolId, f.fullPath FROM call_edges e JOIN files f ON f.id = e.callerFileId WHERE e.callerSymbolId = ? ORDER BY e.lineNumber",
            symbolId) { c ->
            GetCalleesForSymbol(c.str(0), c.long(1), c.getLong(2), c.str(3))
        }

    /**
     * Matches calleeName as written, so edges whose callee id is not yet resolved are found too.
     */
    fun getCallersForSymbolName(name: String): Query<GetCallersForSymbolName> =
        select("call_edges,symbols,files",
            """
            SELECT s.name, s.kind, s.lineNumber, s.signature, f.relativePath, f.fullPath, e.lineNumber
            FROM call_edges e JOIN symbols s ON s.id = e.callerSymbolId JOIN files f ON f.id = e.callerFileId
            WHERE e.calleeName = ? ORDER BY f.relativePath, e.lineNumber
            """,
            name) { c ->
            GetCallersForSymbolName(c.str(0), c.str(1), c.getLong(2), c.getString(3), c.str(4), c.str(5), c.long(6))
        }

    /**
     * Matches only resolved edges; an unresolved call to the same symbol does not appear here.
     */
    fun getCallersForSymbolId(symbolId: Long): Query<GetCallersForSymbolId> =
        select("call_edges,symbols,files",
            """
            SELECT s.name, s.kind, f.relativePath, f.fullPath, e.lineNumber
            FROM call_edges e JOIN symbols s ON s.id = e.callerSymbolId JOIN files f ON f.id = e.callerFileId
            WHERE e.calleeSymbolId = ? ORDER BY f.relativePath, e.lineNumber
            """,
            symbolId) { c ->
            GetCallersForSymbolId(c.str(0), c.str(1), c.str(2), c.str(3), c.long(4))
        }

    /**
     * Returns up to limit unresolved edges of one directory, oldest first, as work for
     * resolveCallEdgeCallee.
     */
    fun unresolvedCallEdgesForDirectory(directoryId: Long, limit: Long): Query<UnresolvedCallEdgesForDirectory> =
        select("call_edges,files",
            """
            SELECT e.id, e.callerFileId, e.calleeName FROM call_edges e JOIN files f ON f.id = e.callerFileId
            WHERE e.calleeSymbolId IS NULL AND f.directoryId = ? ORDER BY e.id LIMIT ?
            """,
            directoryId, limit) { c ->
            UnresolvedCallEdgesForDirectory(c.long(0), c.long(1), c.str(2))
        }

    /**
     * Sets the callee id of one edge; writing null keeps it unresolved.
     */
    suspend fun resolveCallEdgeCallee(calleeSymbolId: Long?, id: Long): Long =
        write("call_edges", "UPDATE call_edges SET calleeSymbolId = ? WHERE id = ?", calleeSymbolId, id)

    // ── File metrics ────────────────────────────────────────────────────────

    suspend fun insertOrReplaceFileMetrics(
        fileId: Long, totalLines: Long, codeLines: Long, commentLines: Long, blankLines: Long, cyclomaticComplexity: Long,
        maxFunctionComplexity: Long, functionCount: Long, classCount: Long, avgFunctionLength: Double,
    ): Long = write(
        "file_metrics",
        """
        INSERT OR REPLACE INTO file_metrics(fileId, totalLines, codeLines, commentLines, blankLines, cyclomaticComplexity,
          maxFunctionComplexity, functionCount, classCount, avgFunctionLength) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """,
        fileId, totalLines, codeLines, commentLines, blankLines, cyclomaticComplexity, maxFunctionComplexity, functionCount,
        classCount, avgFunctionLength,
    )

    /**
     * Removes one file's metrics row.
     */
    suspend fun deleteFileMetrics(fileId: Long): Long = write("file_metrics", "DELETE FROM file_metrics WHERE fileId = ?", fileId)

    /**
     * Empties file_metrics.
     */
    suspend fun clearFileMetrics(): Long = write("file_metrics", "DELETE FROM file_metrics")

    /**
     * m.* gives the eleven metric columns first, so the mappers read indexes 0 to 9 as longs,
     * avgFunctionLength at 10 as a double, then the file's two paths and language.
     */
    private val metricsSql = "SELECT m.*, f.relativePath, f.fullPath, f.language FROM file_metrics m JOIN files f ON f.id = m.fileId"

    /**
     * LIMIT 1 returns a single row even if several files share the path.
     */
    fun getFileMetrics(fullPath: String): Query<GetFileMetrics> =
        select("file_metrics,files", "$metricsSql WHERE f.fullPath = ? LIMIT 1", fullPath) { c ->
            GetFileMetrics(c.long(0), c.long(1), c.long(2), c.long(3), c.long(4), c.long(5), c.long(6), c.long(7), c.long(8), c.long(9),
                c.dbl(10), c.str(11), c.str(12), c.getString(13))
        }

    /**
     * The threshold is exclusive: with 10, a file at complexity 10 is left out; results are
     * highest first.
     */
    fun getFilesAboveComplexity(threshold: Long, limit: Long): Query<GetFilesAboveComplexity> =
        select("file_metrics,files", "$metricsSql WHERE m.cyclomaticComplexity > ? ORDER BY m.cyclomaticComplexity DESC LIMIT ?", threshold, limit) { c ->
            GetFilesAboveComplexity(c.long(0), c.long(1), c.long(2), c.long(3), c.long(4), c.long(5), c.long(6), c.long(7), c.long(8), c.long(9),
                c.dbl(10), c.str(11), c.str(12), c.getString(13))
        }

    /**
     * Every metrics row with its file, in path order.
     */
    fun getAllFileMetrics(): Query<GetAllFileMetrics> =
        select("file_metrics,files", "$metricsSql ORDER BY f.relativePath") { c ->
            GetAllFileMetrics(c.long(0), c.long(1), c.long(2), c.long(3), c.long(4), c.long(5), c.long(6), c.long(7), c.long(8), c.long(9),
                c.dbl(10), c.str(11), c.str(12), c.getString(13))
        }

    /**
     * Same as getAllFileMetrics, narrowed to one directory.
     */
    fun getAllFileMetricsForDirectory(directoryId: Long): Query<GetAllFileMetricsForDirectory> =
        select("file_metrics,files", "$metricsSql WHERE f.directoryId = ? ORDER BY f.relativePath", directoryId) { c ->
            GetAllFileMetricsForDirectory(c.long(0), c.long(1), c.long(2), c.long(3), c.long(4), c.long(5), c.long(6), c.long(7), c.long(8),
                c.long(9), c.dbl(10), c.str(11), c.str(12), c.getString(13))
        }

    /**
     * Aggregates always produce one row; with no matching files COUNT is 0 and every SUM, AVG and
     * MAX is NULL, which is why those columns are read as nullable.
     */
    private val summarySql =
        "SELECT COUNT(*), SUM(m.totalLines), SUM(m.codeLines), SUM(m.commentLines), SUM(m.blankLines), AVG(m.cyclomaticComplexity), " +
            "MAX(m.cyclomaticComplexity), SUM(m.functionCount), SUM(m.classCount) FROM file_metrics m JOIN files f ON f.id = m.fileId"

    /**
     * Summarises every file with a metrics row.
     */
    fun getMetricsSummaryAll(): Query<GetMetricsSummaryAll> =
        select("file_metrics,files", summarySql) { c ->
            GetMetricsSummaryAll(c.long(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getDouble(5), c.getLong(6), c.getLong(7), c.getLong(8))
        }

    /**
     * The WHERE clause is appended to the shared summary SQL, so only matching files enter the
     * totals.
     */
    fun getMetricsSummaryForDirectory(directoryId: Long): Query<GetMetricsSummaryForDirectory> =
        select("file_metrics,files", "$summarySql WHERE f.directoryId = ?", directoryId) { c ->
            GetMetricsSummaryForDirectory(c.long(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getDouble(5), c.getLong(6),
                c.getLong(7), c.getLong(8))
        }

    // ── Dead code ───────────────────────────────────────────────────────────

    private val unreferencedSql =
        """
        SELECT s.id, s.name, s.kind, s.lineNumber, s.signature, f.relativePath, f.fullPath FROM symbols s JOIN files f ON f.id = s.fileId
        WHERE NOT EXISTS (SELECT 1 FROM cross_references r WHERE r.symbolId = s.id)
          AND NOT EXISTS (SELECT 1 FROM call_edges e WHERE e.calleeSymbolId = s.id OR e.calleeName = s.name)
          AND NOT EXISTS (SELECT 1 FROM type_relations t WHERE t.parentSymbolId = s.id OR t.parentName = s.name)
        """.trimIndent()

    /**
     * A symbol counts as unreferenced only if no cross reference, call edge or type relation
     * points at it, by id or by name; any other symbol sharing its name therefore keeps it out of
     * the list.
     */
    fun findUnreferencedSymbols(limit: Long): Query<FindUnreferencedSymbols> =
        select("symbols,files,cross_references,call_edges,type_relations", "$unreferencedSql ORDER BY f.relativePath, s.lineNumber LIMIT ?", limit) { c ->
            FindUnreferencedSymbols(c.long(0), c.str(1), c.str(2), c.getLong(3), c.getString(4), c.str(5), c.str(6))
        }

    /**
     * Listens to all five tables the query reads, so a write to any of them re-runs it.
     */
    fun findUnreferencedSymbolsForDirectory(directoryId: Long, limit: Long): Query<FindUnreferencedSymbolsForDirectory> =
        select("symbols,files,cross_references,call_edges,type_relations",
            "$unreferencedSql AND f.directoryId = ? ORDER BY f.relativePath, s.lineNumber LIMIT ?", directoryId, limit) { c ->
            FindUnreferencedSymbolsForDirectory(c.long(0), c.str(1), c.str(2), c.getLong(3), c.getString(4), c.str(5), c.str(6))
        }

    // ── Browse (database tables) ────────────────────────────────────────────

    fun browseImports(limit: Long, offset: Long): Query<BrowseImports> =
        select("imports,files", "SELECT i.*, f.relativePath FROM imports i JOIN files f ON f.id = i.fileId ORDER BY i.id LIMIT ? OFFSET ?", limit, offset) { c ->
            BrowseImports(c.long(0), c.long(1), c.str(2), c.getString(3), c.getString(4), c.str(5))
        }

    /**
     * One row always, 0 when empty.
     */
    fun countImports(): Query<Long> = select("imports", "SELECT COUNT(*) FROM imports") { it.long(0) }

    /**
     * Joins the files table twice, once for the source path and once for the target path.
     */
    fun browseFileDependencies(limit: Long, offset: Long): Query<BrowseFileDependencies> =
        select("file_dependencies,files",
            """
            SELECT d.id, d.sourceFileId, d.targetFileId, s.relativePath, t.relativePath FROM file_dependencies d
            JOIN files s ON s.id = d.sourceFileId JOIN files t ON t.id = d.targetFileId ORDER BY d.id LIMIT ? OFFSET ?
            """,
            limit, offset) { c ->
            BrowseFileDependencies(c.long(0), c.long(1), c.long(2), c.str(3), c.str(4))
        }

    /**
     * One row always.
     */
    fun countFileDependencies(): Query<Long> = select("file_dependencies", "SELECT COUNT(*) FROM file_dependencies") { it.long(0) }

    /**
     * r.* gives the five reference columns, then the symbol name and the referencing file's path.
     */
    fun browseCrossReferences(limit: Long, offset: Long): Query<BrowseCrossReferences> =
        select("cross_references,symbols,files",
            """
            SELECT r.*, s.name, f.relativePath FROM cross_references r JOIN symbols s ON s.id = r.symbolId
            JOIN files f ON f.id = r.referencingFileId ORDER BY r.id LIMIT ? OFFSET ?
            """,
            limit, offset) { c ->
            BrowseCrossReferences(c.long(0), c.long(1), c.long(2), c.long(3), c.getString(4), c.str(5), c.str(6))
        }

    /**
     * One row always.
     */
    fun countCrossReferences(): Query<Long> = select("cross_references", "SELECT COUNT(*) FROM cross_references") { it.long(0) }

    /**
     * t.* gives five relation columns, with parentSymbolId at index 3 nullable, then the child
     * symbol's name and path.
     */
    fun browseTypeRelations(limit: Long, offset: Long): Query<BrowseTypeRelations> =
        select("type_relations,symbols,files",
            """
            SELECT t.*, s.name, f.relativePath FROM type_relations t JOIN symbols s ON s.id = t.childSymbolId
            JOIN files f ON f.id = s.fileId ORDER BY t.id LIMIT ? OFFSET ?
            """,
            limit, offset) { c ->
            BrowseTypeRelations(c.long(0), c.long(1), c.str(2), c.getLong(3), c.str(4), c.str(5), c.str(6))
        }

    /**
     * One row always.
     */
    fun countTypeRelations(): Query<Long> = select("type_relations", "SELECT COUNT(*) FROM type_relations") { it.long(0) }

    /**
     * calleeSymbolId at index 3 is nullable for unresolved edges.
     */
    fun browseCallEdges(limit: Long, offset: Long): Query<BrowseCallEdges> =
        select("call_edges,symbols,files",
            """
            SELECT e.id, e.callerSymbolId, e.calleeName, e.calleeSymbolId, e.lineNumber, s.name, f.relativePath FROM call_edges e
            JOIN symbols s ON s.id = e.callerSymbolId JOIN files f ON f.id = e.callerFileId ORDER BY e.id LIMIT ? OFFSET ?
            """,
            limit, offset) { c ->
            BrowseCallEdges(c.long(0), c.long(1), c.str(2), c.getLong(3), c.long(4), c.str(5), c.str(6))
        }

    /**
     * One row always.
     */
    fun countCallEdges(): Query<Long> = select("call_edges", "SELECT COUNT(*) FROM call_edges") { it.long(0) }

    /**
     * A subset of metric columns for a table view; language may be null.
     */
    fun browseFileMetrics(limit: Long, offset: Long): Query<BrowseFileMetrics> =
        select("file_metrics,files",
            """
            SELECT m.id, m.fileId, m.totalLines, m.codeLines, m.commentLines, m.blankLines, m.cyclomaticComplexity, m.functionCount,
              m.classCount, f.relativePath, f.language FROM file_metrics m JOIN files f ON f.id = m.fileId ORDER BY m.id LIMIT ? OFFSET ?
            """,
            limit, offset) { c ->
            BrowseFileMetrics(c.long(0), c.long(1), c.long(2), c.long(3), c.long(4), c.long(5), c.long(6), c.long(7), c.long(8), c.str(9), c.getString(10))
        }

    /**
     * One row always.
     */
    fun countFileMetrics(): Query<Long> = select("file_metrics", "SELECT COUNT(*) FROM file_metrics") { it.long(0) }

    // ── Chunk embeddings ────────────────────────────────────────────────────

    suspend fun upsertChunkEmbedding(chunkId: Long, model: String, dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long): Long =
        write("chunk_embeddings",
            "INSERT OR REPLACE INTO chunk_embeddings(chunkId, model, dims, vector, contentHash, updatedAt) VALUES (?, ?, ?, ?, ?, ?)",
            chunkId, model, dims, vector, contentHash, updatedAt)

    /**
     * Returns the stored hash and model per chunk so a caller can find chunks to re-embed when
     * content or model changes.
     */
    fun getEmbeddingHashes(directoryId: Long): Query<GetEmbeddingHashes> =
        select("chunk_embeddings,chunks,files",
            """
            SELECT e.chunkId, e.contentHash, e.model FROM chunk_embeddings e JOIN chunks c ON c.id = e.chunkId
            JOIN files f ON f.id = c.fileId WHERE f.directoryId = ?
            """,
            directoryId) { c -> GetEmbeddingHashes(c.long(0), c.str(1), c.str(2)) }

    /**
     * Base of the embedding reads; it carries a 500-character content preview, and the inner joins
     * drop any embedding whose chunk or file row is gone.
     */
    private val embeddingSql =
        """
        SELECT e.chunkId, e.model, e.dims, e.vector, c.startLine, c.endLine, c.name, substr(c.content, 1, 500), f.fullPath,
          f.relativePath, f.language FROM chunk_embeddings e JOIN chunks c ON c.id = e.chunkId JOIN files f ON f.id = c.fileId
        """.trimIndent()

    /**
     * Loads every embedding at once; the paged variants bound how much is read per call.
     */
    fun listEmbeddingsAll(): Query<ListEmbeddingsAll> =
        select("chunk_embeddings,chunks,files", "$embeddingSql ORDER BY e.chunkId") { c ->
            ListEmbeddingsAll(c.long(0), c.str(1), c.long(2), c.bytes(3), c.long(4), c.long(5), c.getString(6), c.str(7), c.str(8), c.str(9), c.getString(10))
        }

    /**
     * Loads every embedding of one directory at once.
     */
    fun listEmbeddingsForDirectory(directoryId: Long): Query<ListEmbeddingsForDirectory> =
        select("chunk_embeddings,chunks,files", "$embeddingSql WHERE f.directoryId = ? ORDER BY e.chunkId", directoryId) { c ->
            ListEmbeddingsForDirectory(c.long(0), c.str(1), c.long(2), c.bytes(3), c.long(4), c.long(5), c.getString(6), c.str(7), c.str(8), c.str(9),
                c.getString(10))
        }

    /**
     * Keyset paging: pass the last chunkId of the previous page, and a value below every id for
     * the first page; chunkId is exclusive.
     */
    fun listEmbeddingsAllPaged(chunkId: Long, limit: Long): Query<ListEmbeddingsAllPaged> =
        select("chunk_embeddings,chunks,files", "$embeddingSql WHERE e.chunkId > ? ORDER BY e.chunkId LIMIT ?", chunkId, limit) { c ->
            ListEmbeddingsAllPaged(c.long(0), c.str(1), c.long(2), c.bytes(3), c.long(4), c.long(5), c.getString(6), c.str(7), c.str(8), c.str(9),
                c.getString(10))
        }

    /**
     * The same keyset paging within one directory.
     */
    fun listEmbeddingsForDirectoryPaged(directoryId: Long, chunkId: Long, limit: Long): Query<ListEmbeddingsForDirectoryPaged> =
        select("chunk_embeddings,chunks,files", "$embeddingSql WHERE f.directoryId = ? AND e.chunkId > ? ORDER BY e.chunkId LIMIT ?",
            directoryId, chunkId, limit) { c ->
            ListEmbeddingsForDirectoryPaged(c.long(0), c.str(1), c.long(2), c.bytes(3), c.long(4), c.long(5), c.getString(6), c.str(7), c.str(8),
                c.str(9), c.getString(10))
        }

    /**
     * Finds the vectors through the file's chunks, so it must run before deleteChunksForFile or it
     * matches nothing.
     */
    suspend fun deleteEmbeddingsForFile(fileId: Long): Long =
        write("chunk_embeddings", "DELETE FROM chunk_embeddings WHERE chunkId IN (SELECT id FROM chunks WHERE fileId = ?)", fileId)

    /**
     * Empties chunk_embeddings.
     */
    suspend fun clearChunkEmbeddings(): Long = write("chunk_embeddings", "DELETE FROM chunk_embeddings")

    /**
     * One row always.
     */
    fun countEmbeddings(): Query<Long> = select("chunk_embeddings", "SELECT COUNT(*) FROM chunk_embeddings") { it.long(0) }

    // ── Knowledge graph ─────────────────────────────────────────────────────

    fun kgFindEntityByKindAndName(kind: String, name: String): Query<Kg_entities> =
        select("kg_entities", "SELECT * FROM kg_entities WHERE kind = ? AND name = ? ORDER BY id LIMIT 1", kind, name, mapper = kgEntities)

    /**
     * A plain insert of a locally made entity; origin and sync columns are left to the table's own
     * defaults.
     */
    suspend fun kgInsertEntity(kind: String, name: String, summary: String?, payload: String?, createdAt: Long, updatedAt: Long): Long =
        write("kg_entities", "INSERT INTO kg_entities(kind, name, summary, payload, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?, ?)",
            kind, name, summary, payload, createdAt, updatedAt)

    /**
     * Changes summary, payload and updatedAt only, keeping kind and name fixed.
     */
    suspend fun kgUpdateEntity(summary: String?, payload: String?, updatedAt: Long, id: Long): Long =
        write("kg_entities", "UPDATE kg_entities SET summary = ?, payload = ?, updatedAt = ? WHERE id = ?", summary, payload, updatedAt, id)

    /**
     * Newest first by updatedAt, capped at limit.
     */
    fun kgListEntitiesByKind(kind: String, limit: Long): Query<Kg_entities> =
        select("kg_entities", "SELECT * FROM kg_entities WHERE kind = ? ORDER BY updatedAt DESC LIMIT ?", kind, limit, mapper = kgEntities)

    /**
     * All kinds, newest first, capped at limit.
     */
    fun kgListAllEntities(limit: Long): Query<Kg_entities> =
        select("kg_entities", "SELECT * FROM kg_entities ORDER BY updatedAt DESC LIMIT ?", limit, mapper = kgEntities)

    /**
     * The query is wrapped in % on both sides and matched against name, summary and payload joined
     * by spaces; COALESCE keeps a null summary or payload from nulling the whole text. A % or _
     * inside the query still acts as a wildcard.
     */
    fun kgSearchEntities(query: String, limit: Long): Query<Kg_entities> =
        select("kg_entities",
            "SELECT * FROM kg_entities WHERE (name || ' ' || COALESCE(summary, '') || ' ' || COALESCE(payload, '')) LIKE '%' || ? || '%' ORDER BY updatedAt DESC LIMIT ?",
            query, limit, mapper = kgEntities)

    /** Local entities never pushed, or changed since their last push. */
    fun listSyncableKgEntities(): Query<Kg_entities> =
        select("kg_entities", "SELECT * FROM kg_entities WHERE origin = 'local' AND (syncedAt IS NULL OR updatedAt > syncedAt) ORDER BY id",
            mapper = kgEntities)

    /**
     * Writes origin, remoteId and syncedAt as well as content, for rows brought in by sync.
     */
    suspend fun kgUpdateTeamEntity(
        summary: String?, payload: String?, updatedAt: Long, origin: String, remoteId: String?, syncedAt: Long?, id: Long,
    ): Long = write("kg_entities",
        "UPDATE kg_entities SET summary = ?, payload = ?, updatedAt = ?, origin = ?, remoteId = ?, syncedAt = ? WHERE id = ?",
        summary, payload, updatedAt, origin, remoteId, syncedAt, id)

    /**
     * Inserts an entity with all sync columns set at once.
     */
    suspend fun kgInsertTeamEntity(
        kind: String, name: String, summary: String?, payload: String?, createdAt: Long, updatedAt: Long, origin: String, remoteId: String?,
        syncedAt: Long?,
    ): Long = write("kg_entities",
        "INSERT INTO kg_entities(kind, name, summary, payload, createdAt, updatedAt, origin, remoteId, syncedAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
        kind, name, summary, payload, createdAt, updatedAt, origin, remoteId, syncedAt)

    /**
     * After a push, set syncedAt to the entity's updatedAt or later: with updatedAt 500 and
     * syncedAt 500 the row leaves the syncable list, and a later edit to updatedAt 600 puts it
     * back.
     */
    suspend fun kgMarkEntitySynced(remoteId: String?, syncedAt: Long?, id: Long): Long =
        write("kg_entities", "UPDATE kg_entities SET remoteId = ?, syncedAt = ? WHERE id = ?", remoteId, syncedAt, id)

    /**
     * Deletes only rows whose origin is 'team'; for a local entity it changes nothing and returns
     * 0.
     */
    suspend fun kgDeleteTeamEntity(id: Long): Long =
        write("kg_entities", "DELETE FROM kg_entities WHERE id = ? AND origin = 'team'", id)

    /**
     * A plain insert of one directed relation.
     */
    suspend fun kgInsertRelation(fromId: Long, toId: Long, relation: String, payload: String?, createdAt: Long): Long =
        write("kg_relations", "INSERT INTO kg_relations(fromId, toId, relation, payload, createdAt) VALUES (?, ?, ?, ?, ?)",
            fromId, toId, relation, payload, createdAt)

    /**
     * Pass the same id for both arguments to get every relation the entity is on, in either
     * direction.
     */
    fun kgRelationsForEntity(fromId: Long, toId: Long): Query<Kg_relations> =
        select("kg_relations", "SELECT * FROM kg_relations WHERE fromId = ? OR toId = ? ORDER BY id", fromId, toId) { c ->
            Kg_relations(c.long(0), c.long(1), c.long(2), c.str(3), c.getString(4), c.long(5))
        }

    /**
     * A null businessId compares as unknown in SQL and returns no row.
     */
    fun getKnowledgeSyncState(businessId: String?): Query<Knowledge_sync_state> =
        select("knowledge_sync_state", "SELECT * FROM knowledge_sync_state WHERE businessId = ?", businessId) { c ->
            Knowledge_sync_state(c.str(0), c.getString(1), c.getLong(2), c.getLong(3))
        }

    /**
     * OR REPLACE rewrites all four columns, so pass the current values of any field not being
     * changed.
     */
    suspend fun setKnowledgeSyncState(businessId: String, serverCursor: String?, lastPushAt: Long?, lastPullAt: Long?): Long =
        write("knowledge_sync_state",
            "INSERT OR REPLACE INTO knowledge_sync_state(businessId, serverCursor, lastPushAt, lastPullAt) VALUES (?, ?, ?, ?)",
            businessId, serverCursor, lastPushAt, lastPullAt)

    // ── Agent runs, model calls, tool calls ─────────────────────────────────

    suspend fun insertAgentRun(
        id: String, title: String, prompt: String, model: String, providerId: String, status: String, source: String,
        startedAt: Long, completedAt: Long?, inputTokens: Long, outputTokens: Long, costMicros: Long, transcriptJson: String?,
        transcriptPath: String?, editCount: Long, agentId: String?, agentVersion: String?,
    ): Long = write("agent_runs",
        "INSERT OR REPLACE INTO agent_runs VALUES (${placeholders(17)})",
        id, title, prompt, model, providerId, status, source, startedAt, completedAt, inputTokens, outputTokens, costMicros,
        transcriptJson, transcriptPath, editCount, agentId, agentVersion)

    /**
     * Rewrites the run's status, usage and transcript fields by id; title, prompt and model stay
     * as inserted.
     */
    suspend fun updateAgentRunStatus(
        status: String, completedAt: Long?, inputTokens: Long, outputTokens: Long, costMicros: Long, editCount: Long,
        transcriptJson: String?, transcriptPath: String?, id: String,
    ): Long = write("agent_runs",
        """
        UPDATE agent_runs SET status = ?, completedAt = ?, inputTokens = ?, outputTokens = ?, costMicros = ?, editCount = ?,
          transcriptJson = ?, transcriptPath = ? WHERE id = ?
        """,
        status, completedAt, inputTokens, outputTokens, costMicros, editCount, transcriptJson, transcriptPath, id)

    /**
     * Newest first, capped at limit.
     */
    fun listAgentRuns(limit: Long): Query<Agent_runs> =
        select("agent_runs", "SELECT * FROM agent_runs ORDER BY startedAt DESC LIMIT ?", limit, mapper = agentRuns)

    /**
     * At most one row for the run's id.
     */
    fun getAgentRunById(id: String): Query<Agent_runs> =
        select("agent_runs", "SELECT * FROM agent_runs WHERE id = ?", id, mapper = agentRuns)

    /** Runs older than the newest [keep]. */
    fun listAgentRunIdsBeyond(keep: Long): Query<ListAgentRunIdsBeyond> =
        select("agent_runs", "SELECT id, transcriptPath FROM agent_runs ORDER BY startedAt DESC LIMIT -1 OFFSET ?", keep) { c ->
            ListAgentRunIdsBeyond(c.str(0), c.getString(1))
        }

    /**
     * One placeholder per id, with the ids spread in as separate arguments.
     */
    suspend fun deleteAgentRunsByIds(ids: Collection<String>): Long =
        write("agent_runs", "DELETE FROM agent_runs WHERE id IN (${placeholders(ids.size)})", *ids.toTypedArray())

    /**
     * isLocal is stored as a Long flag, so the stats queries can SUM it.
     */
    suspend fun insertModelCall(
        createdAt: Long, source: String, providerId: String, modelId: String, inputTokens: Long, outputTokens: Long, isLocal: Long,
    ): Long = write("ai_model_calls",
        "INSERT INTO ai_model_calls(createdAt, source, providerId, modelId, inputTokens, outputTokens, isLocal) VALUES (?, ?, ?, ?, ?, ?, ?)",
        createdAt, source, providerId, modelId, inputTokens, outputTokens, isLocal)

    /**
     * Includes the since timestamp itself and returns rows oldest first.
     */
    fun modelCallsSince(since: Long): Query<Ai_model_calls> =
        select("ai_model_calls", "SELECT * FROM ai_model_calls WHERE createdAt >= ? ORDER BY createdAt", since) { c ->
            Ai_model_calls(c.long(0), c.long(1), c.str(2), c.str(3), c.str(4), c.long(5), c.long(6), c.long(7))
        }

    /**
     * One row always; SUM(isLocal) gives the number of local calls, and every SUM is NULL when no
     * call matches.
     */
    fun modelCallStatsSince(since: Long): Query<ModelCallStatsSince> =
        select("ai_model_calls", "SELECT COUNT(*), SUM(isLocal), SUM(inputTokens), SUM(outputTokens) FROM ai_model_calls WHERE createdAt >= ?", since) { c ->
            ModelCallStatsSince(c.long(0), c.getLong(1), c.getLong(2), c.getLong(3))
        }

    /**
     * Grouped by model, provider and local flag, largest groups first.
     */
    fun modelCallsByModelSince(since: Long): Query<ModelCallsByModelSince> =
        select("ai_model_calls",
            """
            SELECT modelId, providerId, isLocal, COUNT(*), SUM(inputTokens), SUM(outputTokens) FROM ai_model_calls
            WHERE createdAt >= ? GROUP BY modelId, providerId, isLocal ORDER BY COUNT(*) DESC
            """,
            since) { c ->
            ModelCallsByModelSince(c.str(0), c.str(1), c.long(2), c.long(3), c.long(4), c.long(5))
        }

    /**
     * One row always.
     */
    fun countModelCalls(): Query<Long> = select("ai_model_calls", "SELECT COUNT(*) FROM ai_model_calls") { it.long(0) }

    /**
     * success is a Long flag, summed by the stats queries below.
     */
    suspend fun insertToolCall(createdAt: Long, toolName: String, durationMs: Long, success: Long, tokenEstimate: Long): Long =
        write("mcp_tool_calls", "INSERT INTO mcp_tool_calls(createdAt, toolName, durationMs, success, tokenEstimate) VALUES (?, ?, ?, ?, ?)",
            createdAt, toolName, durationMs, success, tokenEstimate)

    /**
     * One row always; with no calls in range the sums and MIN(createdAt) are NULL.
     */
    fun toolCallStatsSince(since: Long): Query<ToolCallStatsSince> =
        select("mcp_tool_calls",
            "SELECT COUNT(*), SUM(success), SUM(durationMs), SUM(tokenEstimate), MIN(createdAt) FROM mcp_tool_calls WHERE createdAt >= ?",
            since) { c ->
            ToolCallStatsSince(c.long(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4))
        }

    /**
     * One row per tool, busiest first; only tools with at least one call appear, so the aggregates
     * are non-null.
     */
    fun toolCallsByToolSince(since: Long): Query<ToolCallsByToolSince> =
        select("mcp_tool_calls",
            """
            SELECT toolName, COUNT(*), SUM(success), SUM(durationMs), MAX(durationMs), MIN(durationMs), SUM(tokenEstimate)
            FROM mcp_tool_calls WHERE createdAt >= ? GROUP BY toolName ORDER BY COUNT(*) DESC
            """,
            since) { c ->
            ToolCallsByToolSince(c.str(0), c.long(1), c.long(2), c.long(3), c.long(4), c.long(5), c.long(6))
        }

    /**
     * One row always.
     */
    fun countToolCalls(): Query<Long> = select("mcp_tool_calls", "SELECT COUNT(*) FROM mcp_tool_calls") { it.long(0) }

    /**
     * The cutoff is exclusive: a call created exactly at before is kept.
     */
    suspend fun deleteToolCallsBefore(before: Long): Long =
        write("mcp_tool_calls", "DELETE FROM mcp_tool_calls WHERE createdAt < ?", before)

    /**
     * Empties mcp_tool_calls.
     */
    suspend fun clearToolCalls(): Long = write("mcp_tool_calls", "DELETE FROM mcp_tool_calls")

    // ── Conversations and messages ──────────────────────────────────────────

    /** Inserts or updates a conversation; createdAt and private_mode of an existing row are kept. */
    suspend fun upsertConversation(
        id: String, title: String, createdAt: Long, updatedAt: Long, messageCount: Long, businessId: String?, workspaceId: String?,
    ): Long = write("conversations",
        """
        INSERT INTO conversations(id, title, createdAt, updatedAt, messageCount, businessId, workspaceId)
        VALUES (?, ?, ?, ?, ?, COALESCE(?, ''), COALESCE(?, ''))
        ON CONFLICT(id) DO UPDATE SET title = excluded.title, updatedAt = excluded.updatedAt, messageCount = excluded.messageCount,
          businessId = excluded.businessId, workspaceId = excluded.workspaceId
        """,
        id, title, createdAt, updatedAt, messageCount, businessId, workspaceId)

    /**
     * Also bumps updatedAt, which moves the conversation up in listConversations.
     */
    suspend fun updateConversationTitle(title: String, updatedAt: Long, id: String): Long =
        write("conversations", "UPDATE conversations SET title = ?, updatedAt = ? WHERE id = ?", title, updatedAt, id)

    /**
     * Also bumps updatedAt.
     */
    suspend fun updateConversationCount(messageCount: Long, updatedAt: Long, id: String): Long =
        write("conversations", "UPDATE conversations SET messageCount = ?, updatedAt = ? WHERE id = ?", messageCount, updatedAt, id)

    /**
     * Newest activity first; businessId and workspaceId are read as non-null because
     * upsertConversation stores '' for a missing value.
     */
    fun listConversations(): Query<Conversations> =
        select("conversations", "SELECT * FROM conversations ORDER BY updatedAt DESC") { c ->
            Conversations(c.str(0), c.str(1), c.long(2), c.long(3), c.long(4), c.str(5), c.str(6), c.long(7))
        }

    /**
     * No row for an unknown id, so awaitAsOne fails and awaitAsOneOrNull gives null.
     */
    fun getConversationPrivateMode(id: String): Query<Long> =
        select("conversations", "SELECT private_mode FROM conversations WHERE id = ?", id) { it.long(0) }

    /**
     * Also bumps updatedAt.
     */
    suspend fun setConversationPrivateMode(private_mode: Long, updatedAt: Long, id: String): Long =
        write("conversations", "UPDATE conversations SET private_mode = ?, updatedAt = ? WHERE id = ?", private_mode, updatedAt, id)

    /**
     * Deletes only the conversation row; messages, images and embeddings have their own delete
     * calls.
     */
    suspend fun deleteConversation(id: String): Long = write("conversations", "DELETE FROM conversations WHERE id = ?", id)

    /**
     * OR REPLACE writes all nine columns in table order, so saving a message again with the same
     * id overwrites it.
     */
    suspend fun insertConversationMessage(
        id: String, conversationId: String, seq: Long, turnId: String, role: String, content: String, toolName: String?,
        toolCallsJson: String?, createdAt: Long,
    ): Long = write("conversation_messages",
        "INSERT OR REPLACE INTO conversation_messages VALUES (${placeholders(9)})",
        id, conversationId, seq, turnId, role, content, toolName, toolCallsJson, createdAt)

    /**
     * Messages in seq order, the order they are replayed.
     */
    fun listConversationMessages(conversationId: String): Query<Conversation_messages> =
        select("conversation_messages", "SELECT * FROM conversation_messages WHERE conversationId = ? ORDER BY seq", conversationId, mapper = messages)

    /**
     * Only ids, so a caller can skip messages that are already stored.
     */
    fun persistedMessageIds(conversationId: String): Query<String> =
        select("conversation_messages", "SELECT id FROM conversation_messages WHERE conversationId = ?", conversationId) { it.str(0) }

    /**
     * MAX always returns one row, with null seq when the conversation has no messages.
     */
    fun maxSeqForConversation(conversationId: String): Query<MaxSeqForConversation> =
        select("conversation_messages", "SELECT MAX(seq) FROM conversation_messages WHERE conversationId = ?", conversationId) { c ->
            MaxSeqForConversation(c.getLong(0))
        }

    /**
     * Removes every message of one conversation.
     */
    suspend fun deleteMessagesForConversation(conversationId: String): Long =
        write("conversation_messages", "DELETE FROM conversation_messages WHERE conversationId = ?", conversationId)

    /**
     * The caller supplies the LIKE pattern; results are newest first across all conversations.
     */
    fun searchConversationMessages(content: String, limit: Long): Query<Conversation_messages> =
        select("conversation_messages", "SELECT * FROM conversation_messages WHERE content LIKE ? ORDER BY createdAt DESC LIMIT ?",
            content, limit, mapper = messages)

    /**
     * Newest first by seq within one conversation.
     */
    fun searchConversationMessagesInConversation(conversationId: String, content: String, limit: Long): Query<Conversation_messages> =
        select("conversation_messages",
            "SELECT * FROM conversation_messages WHERE conversationId = ? AND content LIKE ? ORDER BY seq DESC LIMIT ?",
            conversationId, content, limit, mapper = messages)

    /**
     * OR REPLACE on the nine columns in table order; an image may carry a file path, inline
     * base64, or both.
     */
    suspend fun insertMessageImage(
        id: String, messageId: String, conversationId: String, ordinal: Long, mediaType: String, byteSize: Long, filePath: String?,
        base64: String?, createdAt: Long,
    ): Long = write("message_images",
        "INSERT OR REPLACE INTO message_images VALUES (${placeholders(9)})",
        id, messageId, conversationId, ordinal, mediaType, byteSize, filePath, base64, createdAt)

    /**
     * Ordered by time, then message, then position within the message.
     */
    fun listMessageImagesForConversation(conversationId: String): Query<Message_images> =
        select("message_images", "SELECT * FROM message_images WHERE conversationId = ? ORDER BY createdAt, messageId, ordinal", conversationId) { c ->
            Message_images(c.str(0), c.str(1), c.str(2), c.long(3), c.str(4), c.long(5), c.getString(6), c.getString(7), c.long(8))
        }

    /**
     * Rows without a file path are filtered out, so the path is read as non-null; the paths let a
     * caller remove image files from disk.
     */
    fun messageImagePathsForConversation(conversationId: String): Query<MessageImagePathsForConversation> =
        select("message_images", "SELECT id, filePath FROM message_images WHERE conversationId = ? AND filePath IS NOT NULL", conversationId) { c ->
            MessageImagePathsForConversation(c.str(0), c.str(1))
        }

    /**
     * Deletes only the rows; image files on disk are left as they are.
     */
    suspend fun deleteMessageImagesForConversation(conversationId: String): Long =
        write("message_images", "DELETE FROM message_images WHERE conversationId = ?", conversationId)

    /**
     * OR REPLACE on the eight columns in table order, so re-embedding a message overwrites its
     * vector.
     */
    suspend fun upsertMessageEmbedding(
        messageId: String, conversationId: String, businessId: String, model: String, dims: Long, vector: ByteArray, contentHash: String,
        updatedAt: Long,
    ): Long = write("message_embeddings",
        "INSERT OR REPLACE INTO message_embeddings VALUES (${placeholders(8)})",
        messageId, conversationId, businessId, model, dims, vector, contentHash, updatedAt)

    /**
     * Hash and model per message, to find messages whose embedding is stale.
     */
    fun messageEmbeddingHashes(conversationId: String): Query<MessageEmbeddingHashes> =
        select("message_embeddings", "SELECT messageId, contentHash, model FROM message_embeddings WHERE conversationId = ?", conversationId) { c ->
            MessageEmbeddingHashes(c.str(0), c.str(1), c.str(2))
        }

    /**
     * The inner join drops any embedding whose message row no longer exists.
     */
    private val messageEmbeddingSql =
        """
        SELECT e.messageId, e.model, e.dims, e.vector, m.conversationId, m.seq, m.turnId, m.role, m.content
        FROM message_embeddings e JOIN conversation_messages m ON m.id = e.messageId
        """.trimIndent()

    /**
     * Ordered by the message's seq.
     */
    fun listMessageEmbeddingsForConversation(conversationId: String): Query<ListMessageEmbeddingsForConversation> =
        select("message_embeddings,conversation_messages", "$messageEmbeddingSql WHERE e.conversationId = ? ORDER BY m.seq", conversationId) { c ->
            ListMessageEmbeddingsForConversation(c.str(0), c.str(1), c.long(2), c.bytes(3), c.str(4), c.long(5), c.str(6), c.str(7), c.str(8))
        }

    /**
     * Spans every conversation of one business, grouped by conversation and then seq.
     */
    fun listMessageEmbeddingsForBusiness(businessId: String): Query<ListMessageEmbeddingsForBusiness> =
        select("message_embeddings,conversation_messages", "$messageEmbeddingSql WHERE e.businessId = ? ORDER BY m.conversationId, m.seq",
            businessId) { c ->
            ListMessageEmbeddingsForBusiness(c.str(0), c.str(1), c.long(2), c.bytes(3), c.str(4), c.long(5), c.str(6), c.str(7), c.str(8))
        }

    /**
     * Removes one conversation's message embeddings.
     */
    suspend fun deleteMessageEmbeddingsForConversation(conversationId: String): Long =
        write("message_embeddings", "DELETE FROM message_embeddings WHERE conversationId = ?", conversationId)

    // ── Training ────────────────────────────────────────────────────────────

    /** A no-op write that takes SQLite's write lock for the rest of the transaction. */
    suspend fun lockTrainingJob(id: String): Long = write("training_jobs", "UPDATE training_jobs SET id = id WHERE id = ?", id)

    /**
     * At most one row for the job's id.
     */
    fun selectTrainingJob(id: String): Query<Training_jobs> =
        select("training_jobs", "SELECT * FROM training_jobs WHERE id = ?", id, mapper = trainingJobs)

    /**
     * Numbered parameters let one argument serve two markers, so four arguments fill seven; a null
     * state, kind or createdAt drops that filter. createdAt is exclusive, so passing the oldest
     * createdAt of one page fetches the next.
     */
    fun selectTrainingJobs(state: String?, kind: String?, createdAt: Long?, limit: Long): Query<Training_jobs> =
        select("training_jobs",
            """
            SELECT * FROM training_jobs WHERE (?1 IS NULL OR state = ?1) AND (?2 IS NULL OR kind = ?2) AND (?3 IS NULL OR createdAt < ?3)
            ORDER BY createdAt DESC LIMIT ?4
            """,
            state, kind, createdAt, limit, mapper = trainingJobs)

    /**
     * createdAt is a lower bound, so only jobs created at or after it count as holding the key;
     * the newest such job wins.
     */
    fun selectTrainingJobByIdempotencyKey(idempotencyKey: String, createdAt: Long): Query<Training_jobs> =
        select("training_jobs", "SELECT * FROM training_jobs WHERE idempotencyKey = ? AND createdAt >= ? ORDER BY createdAt DESC LIMIT 1",
            idempotencyKey, createdAt, mapper = trainingJobs)

    /**
     * A plain insert of all 40 columns in table order; a second job with the same id fails rather
     * than replacing.
     */
    suspend fun insertTrainingJob(row: Training_jobs): Long = write("training_jobs",
        "INSERT INTO training_jobs VALUES (${placeholders(40)})",
        row.id, row.kind, row.state, row.phase, row.name, row.specJson, row.specHash, row.specVersion, row.resolvedHash, row.host,
        row.backend, row.runtimeProfile, row.runDir, row.attempt, row.stepsDone, row.stepsTotal, row.lastLoss, row.lastEvalLoss,
        row.baselineEvalLoss, row.etaSeconds, row.lastSeq, row.checkpointPath, row.resumeFidelity, row.stopReason, row.parkedReason,
        row.failureCode, row.failureMessage, row.failureHint, row.failureRetryable, row.outputModelIds, row.parentJobId,
        row.parentModelId, row.submittedBy, row.idempotencyKey, row.priority, row.createdAt, row.startedAt, row.updatedAt,
        row.finishedAt, row.purgedAt)

    /**
     * Rewrites every column, so pass the full current row with its changes; id comes last to match
     * the WHERE clause.
     */
    suspend fun updateTrainingJob(
        kind: String, state: String, phase: String?, name: String, specJson: String?, specHash: String?, specVersion: Long?,
        resolvedHash: String?, host: String, backend: String?, runtimeProfile: String?, runDir: String, attempt: Long,
        stepsDone: Long, stepsTotal: Long?, lastLoss: Double?, lastEvalLoss: Double?, baselineEvalLoss: Double?, etaSeconds: Long?,
        lastSeq: Long, checkpointPath: String?, resumeFidelity: String?, stopReason: String?, parkedReason: String?,
        failureCode: String?, failureMessage: String?, failureHint: String?, failureRetryable: Long?, outputModelIds: String?,
        parentJobId: String?, parentModelId: String?, submittedBy: String, idempotencyKey: String?, priority: Long, createdAt: Long,
        startedAt: Long?, updatedAt: Long, finishedAt: Long?, purgedAt: Long?, id: String,
    ): Long = write("training_jobs",
        """
        UPDATE training_jobs SET kind = ?, state = ?, phase = ?, name = ?, specJson = ?, specHash = ?, specVersion = ?,
          resolvedHash = ?, host = ?, backend = ?, runtimeProfile = ?, runDir = ?, attempt = ?, stepsDone = ?, stepsTotal = ?,
          lastLoss = ?, lastEvalLoss = ?, baselineEvalLoss = ?, etaSeconds = ?, lastSeq = ?, checkpointPath = ?, resumeFidelity = ?,
          stopReason = ?, parkedReason = ?, failureCode = ?, failureMessage = ?, failureHint = ?, failureRetryable = ?,
          outputModelIds = ?, parentJobId = ?, parentModelId = ?, submittedBy = ?, idempotencyKey = ?, priority = ?, createdAt = ?,
          startedAt = ?, updatedAt = ?, finishedAt = ?, purgedAt = ? WHERE id = ?
        """,
        kind, state, phase, name, specJson, specHash, specVersion, resolvedHash, host, backend, runtimeProfile, runDir, attempt,
        stepsDone, stepsTotal, lastLoss, lastEvalLoss, baselineEvalLoss, etaSeconds, lastSeq, checkpointPath, resumeFidelity,
        stopReason, parkedReason, failureCode, failureMessage, failureHint, failureRetryable, outputModelIds, parentJobId,
        parentModelId, submittedBy, idempotencyKey, priority, createdAt, startedAt, updatedAt, finishedAt, purgedAt, id)

    /**
     * A plain insert of all 13 columns in table order.
     */
    suspend fun insertTrainingAttempt(row: Training_attempts): Long = write("training_attempts",
        "INSERT INTO training_attempts VALUES (${placeholders(13)})",
        row.jobId, row.attempt, row.rootPid, row.rootStartedAt, row.workerPid, row.resumedFrom, row.resumeFidelity, row.ingestOffset,
        row.exitCode, row.exitSignal, row.endState, row.startedAt, row.endedAt)

    /**
     * Attempts in number order.
     */
    fun selectTrainingAttempts(jobId: String): Query<Training_attempts> =
        select("training_attempts", "SELECT * FROM training_attempts WHERE jobId = ? ORDER BY attempt", jobId, mapper = trainingAttempts)

    /**
     * The row is found by job id and attempt number together, which come last to match the WHERE
     * clause.
     */
    suspend fun updateTrainingAttempt(
        rootPid: Long?, rootStartedAt: Long?, workerPid: Long?, resumedFrom: String?, resumeFidelity: String?, ingestOffset: Long,
        exitCode: Long?, exitSignal: Long?, endState: String?, startedAt: Long, endedAt: Long?, jobId: String, attempt: Long,
    ): Long = write("training_attempts",
        """
        UPDATE training_attempts SET rootPid = ?, rootStartedAt = ?, workerPid = ?, resumedFrom = ?, resumeFidelity = ?, ingestOffset = ?,
          exitCode = ?, exitSignal = ?, endState = ?, startedAt = ?, endedAt = ? WHERE jobId = ? AND attempt = ?
        """,
        rootPid, rootStartedAt, workerPid, resumedFrom, resumeFidelity, ingestOffset, exitCode, exitSignal, endState, startedAt, endedAt,
        jobId, attempt)

    /**
     * Appends one metric point; the optional measures may be null.
     */
    suspend fun insertTrainingMetric(
        jobId: String, attempt: Long, step: Long, kind: String, loss: Double?, lr: Double?, gradNorm: Double?, tokensSeen: Long?,
        tokPerSec: Double?, peakMemBytes: Long?, createdAt: Long,
    ): Long = write("training_metrics",
        """
        INSERT INTO training_metrics(jobId, attempt, step, kind, loss, lr, gradNorm, tokensSeen, tokPerSec, peakMemBytes, createdAt)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """,
        jobId, attempt, step, kind, loss, lr, gradNorm, tokensSeen, tokPerSec, peakMemBytes, createdAt)

    /**
     * step is exclusive, so passing the last step seen returns only newer points; a null kind
     * returns every kind. Three arguments fill four numbered markers.
     */
    fun selectTrainingMetrics(jobId: String, step: Long, kind: String?): Query<Training_metrics> =
        select("training_metrics", "SELECT * FROM training_metrics WHERE jobId = ?1 AND step > ?2 AND (?3 IS NULL OR kind = ?3) ORDER BY step, id", jobId, step, kind) { c ->
            Training_metrics(c.long(0), c.str(1), c.long(2), c.long(3), c.str(4), c.getDouble(5), c.getDouble(6), c.getDouble(7), c.getLong(8),
                c.getDouble(9), c.getLong(10), c.long(11))
        }

    /**
     * Removes every metric of one job.
     */
    suspend fun deleteTrainingMetricsForJob(jobId: String): Long =
        write("training_metrics", "DELETE FROM training_metrics WHERE jobId = ?", jobId)

    /**
     * OR REPLACE on all ten columns in table order.
     */
    suspend fun upsertTrainingDataset(row: Training_datasets): Long = write("training_datasets",
        "INSERT OR REPLACE INTO training_datasets VALUES (${placeholders(10)})",
        row.id, row.sha256, row.path, row.sourceName, row.formatGuess, row.rows, row.sizeBytes, row.origin, row.parentIds, row.createdAt)

    /**
     * At most one row for the dataset's id.
     */
    fun selectTrainingDataset(id: String): Query<Training_datasets> =
        select("training_datasets", "SELECT * FROM training_datasets WHERE id = ?", id, mapper = trainingDatasets)

    /**
     * Newest first.
     */
    fun selectTrainingDatasets(): Query<Training_datasets> =
        select("training_datasets", "SELECT * FROM training_datasets ORDER BY createdAt DESC", mapper = trainingDatasets)

    /**
     * OR REPLACE on all 24 columns in table order, so omitted values are not kept from an earlier
     * row.
     */
    suspend fun upsertLineage(
        id: String, origin: String, kind: String, format: String, location: String, path: String, sha256: String?, sizeBytes: Long?,
        arch: String?, paramCount: Long?, quant: String?, ctxLen: Long?, chatTemplateSha: String?, baseRef: String?,
        parentModelId: String?, jobId: String?, specHash: String?, resolvedHash: String?, datasetSha256: String?,
        verification: String?, status: String, displayName: String, createdAt: Long, updatedAt: Long,
    ): Long = write("local_model_lineage",
        "INSERT OR REPLACE INTO local_model_lineage VALUES (${placeholders(24)})",
        id, origin, kind, format, location, path, sha256, sizeBytes, arch, paramCount, quant, ctxLen, chatTemplateSha, baseRef,
        parentModelId, jobId, specHash, resolvedHash, datasetSha256, verification, status, displayName, createdAt, updatedAt)

    /**
     * Marks one model 'missing' without deleting its lineage record.
     */
    suspend fun markLineageMissing(updatedAt: Long, id: String): Long =
        write("local_model_lineage", "UPDATE local_model_lineage SET status = 'missing', updatedAt = ? WHERE id = ?", updatedAt, id)

    /**
     * Oldest first.
     */
    fun selectLineage(): Query<Local_model_lineage> =
        select("local_model_lineage", "SELECT * FROM local_model_lineage ORDER BY createdAt", mapper = lineage)

    /**
     * At most one row for the model's id.
     */
    fun selectLineageById(id: String): Query<Local_model_lineage> =
        select("local_model_lineage", "SELECT * FROM local_model_lineage WHERE id = ?", id, mapper = lineage)

    /**
     * The models derived from one parent, oldest first.
     */
    fun selectLineageByParent(parentModelId: String): Query<Local_model_lineage> =
        select("local_model_lineage", "SELECT * FROM local_model_lineage WHERE parentModelId = ? ORDER BY createdAt", parentModelId, mapper = lineage)

    /**
     * The models one training job produced, oldest first.
     */
    fun selectLineageByJob(jobId: String): Query<Local_model_lineage> =
        select("local_model_lineage", "SELECT * FROM local_model_lineage WHERE jobId = ? ORDER BY createdAt", jobId, mapper = lineage)

    /**
     * A plain insert; the comparison model, job, verdict, correction and export target may each be
     * null.
     */
    suspend fun insertTestSample(
        modelId: String, compareModelId: String?, jobId: String?, source: String, promptJson: String, output: String, verdict: String?,
        correction: String?, exportedTo: String?, createdAt: Long,
    ): Long = write("model_test_samples",
        """
        INSERT INTO model_test_samples(modelId, compareModelId, jobId, source, promptJson, output, verdict, correction, exportedTo, createdAt)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """,
        modelId, compareModelId, jobId, source, promptJson, output, verdict, correction, exportedTo, createdAt)

    /**
     * Newest first for one model.
     */
    fun selectTestSamples(modelId: String): Query<Model_test_samples> =
        select("model_test_samples", "SELECT * FROM model_test_samples WHERE modelId = ? ORDER BY createdAt DESC", modelId) { c ->
            Model_test_samples(c.long(0), c.str(1), c.getString(2), c.getString(3), c.str(4), c.str(5), c.str(6), c.getString(7), c.getString(8),
                c.getString(9), c.long(10))
        }

    /**
     * Sets or clears the export target of one sample.
     */
    suspend fun markTestSampleExported(exportedTo: String?, id: Long): Long =
        write("model_test_samples", "UPDATE model_test_samples SET exportedTo = ? WHERE id = ?", exportedTo, id)

    /**
     * exportedTo binds first and the ids fill the IN list after it, one placeholder per id.
     */
    suspend fun markTestSamplesExported(exportedTo: String?, id: Collection<Long>): Long =
        write("model_test_samples", "UPDATE model_test_samples SET exportedTo = ? WHERE id IN (${placeholders(id.size)})",
            exportedTo, *id.toTypedArray())
}
