package com.seldaro.ai.db

import app.cash.sqldelight.TransactionCallbacks
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.IndexedFile

class AppDataRepositoryImpl(
    private val database: SeldaroDatabase,
    private val fts: FtsSetup? = null,
) : AppDataRepository {

    // Shortcut to the generated query set.
    internal val q get() = database.seldaroAIQueries

    /**
     * The TransactionCallbacks receiver means this can only be called inside a transaction block,
     * so the row id is read in the same transaction as the insert it follows.
     */
    private suspend fun TransactionCallbacks.lastInsertRowId(): Long =
        q.lastInsertRowId().awaitAsOne()

    // -------------------------------------------------------------------------
    // Directories
    // -------------------------------------------------------------------------

    override suspend fun fetchAllDirectories(): List<IndexedDirectory> =
        q.fetchAllDirectories()
            .awaitAsList()
            .map { it.toModel() }

    override suspend fun fetchDirectoryById(id: Long): IndexedDirectory? {
        return q.fetchDirectoryById(id).awaitAsOneOrNull()?.toModel()
    }

    override suspend fun fetchDirectoryByPath(path: String): IndexedDirectory? {
        return q.fetchDirectoryByPath(path).awaitAsOneOrNull()?.toModel()
    }

    override suspend fun insertDirectory(
        path: String,
        name: String,
        lastIndexed: Long?,
        fileCount: Long,
        bookmark: ByteArray?,
    ): Long {
        // If the path already exists, the stored row keeps its name, count and bookmark, and that
        // row's id is returned.
        q.insertDirectory(path, name, lastIndexed, fileCount, bookmark)
        // The insert is ignored when the path already exists, so the id is
        // looked up by path instead of taken from the insert.
        return q.fetchDirectoryIdByPath(path).awaitAsOneOrNull()
            ?: throw IllegalArgumentException("insertDirectory: could not resolve id for path=$path after INSERT OR IGNORE")
    }

    override suspend fun updateDirectoryBookmark(id: Long, bookmark: ByteArray?) {
        // The query takes the new value first and the id last, unlike this method's parameters.
        q.updateDirectoryBookmark(bookmark, id)
    }

    override suspend fun updateDirectoryStats(id: Long, lastIndexed: Long?, fileCount: Long) {
        // The parameter order is swapped here too, with the id passed last.
        q.updateDirectoryStats(lastIndexed, fileCount, id)
    }

    override suspend fun deleteDirectory(id: Long) {
        q.deleteDirectory(id)
    }

    // -------------------------------------------------------------------------
    // Files
    // -------------------------------------------------------------------------

    override suspend fun fetchFileByPath(fullPath: String): IndexedFile? =
        q.fetchFileByPath(fullPath).awaitAsOneOrNull()?.toModel()

    override suspend fun fetchFilesByDirectoryId(directoryId: Long): List<IndexedFile> =
        q.fetchFilesByDirectoryId(directoryId)
            .awaitAsList()
            .map { it.toModel() }

    /**
     * Returns only (id, fullPath) pairs, so no full file models are built.
     */
    override suspend fun fetchFileIdsAndPathsByDirectoryId(directoryId: Long): List<Pair<Long, String>> =
        q.fetchFileIdsAndPathsByDirectoryId(directoryId)
            .awaitAsList()
            .map { it.id to it.fullPath }

    /**
     * A count query always yields exactly one row, which is 0 when the directory has no files.
     */
    override suspend fun countFilesForDirectory(directoryId: Long): Long =
        q.countFilesForDirectory(directoryId).awaitAsOne()

}
