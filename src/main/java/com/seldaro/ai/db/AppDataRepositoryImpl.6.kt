package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import com.seldaro.ai.model.DirectoryOverview
import com.seldaro.ai.model.ProjectOverview
import com.seldaro.ai.platform.Logger
import kotlin.time.Instant

class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    override suspend fun getProjectOverview(): ProjectOverview {
        val directories = getQ().fetchAllDirectories().awaitAsList()
        val totalFiles = getQ().totalFileCount().awaitAsOne().toInt()
        val totalSymbols = getQ().totalSymbolCount().awaitAsOne().toInt()

        // Each directory costs two more queries, so the query count grows with the number of
        // directories.
        val dirOverviews = directories.map { dir ->
            // Rows without a language are skipped.
            val langCounts = getQ().languageCountsForDirectory(dir.id).awaitAsList()
                .mapNotNull { row -> row.language?.let { it to row.count.toInt() } }
                .toMap()
            val symbolCount = getQ().symbolCountForDirectory(dir.id).awaitAsOne().toInt()
            // lastIndexed is stored as epoch milliseconds. A null value stays null.
            DirectoryOverview(
                dir.name,
                dir.path,
                dir.fileCount.toInt(),
                langCounts,
                symbolCount,
                dir.lastIndexed?.let { Instant.fromEpochMilliseconds(it) }
            )
        }
        return ProjectOverview(dirOverviews, totalFiles, totalSymbols)
    }

    override suspend fun symbolCountsByLanguage(): Map<String, Long> {
        // If a language appears in more than one row, the last row wins.
        return getQ().symbolCountsByLanguage()
            .awaitAsList()
            .associate { it.language to it.count }
    }

    override suspend fun clearAll() {
        try {
            // All eleven deletes run in one transaction, so if any of them throws, none are
            // committed and every table keeps its rows.
            database.transaction {
                getQ().clearChunkEmbeddings()
                getQ().clearCrossReferences()
                getQ().clearTypeRelations()
                getQ().clearCallEdges()
                getQ().clearFileMetrics()
                getQ().clearChunks()
                getQ().clearSymbols()
                getQ().clearImports()
                getQ().clearFileDependencies()
                getQ().clearAllFiles()
                getQ().clearAllDirectories()
            }
        } catch (e: Exception) {
            // The failure is logged and then rethrown, so callers still see it.
            Logger.e("AppDataRepository", "clearAll failed", e)
            throw e
        }
    }
}
