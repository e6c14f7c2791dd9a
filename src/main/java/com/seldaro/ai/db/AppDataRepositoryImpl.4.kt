package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.TextSearchResult

class AppDataRepositoryImpl(
    private val fts: FtsSetup? = null
) : AppDataRepository {

    override suspend fun deleteImportsForFile(fileId: Long) {
        q.deleteImportsForFile(fileId)
    }

    override suspend fun getImportsForFile(fileId: Long): List<FileImport> =
        q.getImportsForFile(fileId).awaitAsList().map { it.toModel() }

    override suspend fun getImportedBy(importedPath: String, importedName: String): List<String> =
        q.getImportedBy(importedPath, importedName).awaitAsList()

    override suspend fun insertFileDependency(sourceFileId: Long, targetFileId: Long) {
        q.insertFileDependency(sourceFileId, targetFileId)
    }

    override suspend fun deleteFileDependenciesForFile(sourceFileId: Long) {
        q.deleteFileDependenciesForFile(sourceFileId)
    }

    // ─── Text Search ───────────────────────────────────────────────────

    override suspend fun searchText(
        query: String,
        directoryId: Long?,
        language: String?,
        limit: Long
    ): List<TextSearchResult> {
        // Use full-text search when FTS is set up.
        val ftsResults = if (fts != null) {
            fts.searchChunkFiles(query, directoryId, language, limit)
                .map { TextSearchResult(it.fullPath, it.relativePath, "") }
        } else emptyList()

        // LIKE-based search always runs; its results are merged after the FTS hits.
        val likeResults = searchTextLike(query, directoryId, language, limit)

        // No FTS hits, or no FtsSetup, means the LIKE results are returned unchanged.
        if (ftsResults.isEmpty()) return likeResults

        val ftsPaths = ftsResults.map { it.fullPath }.toSet()
        // FTS hits keep their order and come first; LIKE hits whose fullPath an FTS hit already
        // has are dropped, then the total is cut to limit. E.g. limit 10, 4 FTS and 10 LIKE hits
        // with 2 shared: 4 + 8 = 12, trimmed to 10.
        return (ftsResults + likeResults.filterNot { it.fullPath in ftsPaths }).take(limit.toInt())
    }

    // LIKE-based search, narrowed by directory and/or language when given.
    private suspend fun searchTextLike(
        query: String,
        directoryId: Long?,
        language: String?,
        limit: Long
    ): List<TextSearchResult> {
        // The query is wrapped in % for a substring match, so % or _ inside it also act as LIKE
        // wildcards. The same pattern fills both text parameters.
        val pattern = "%$query%"
        // Null filters are left out; both filters together are checked first.
        if (directoryId != null && language != null) {
            return q.searchTextWithDirectoryAndLanguage(
                pattern, pattern, directoryId, language, limit
            ).awaitAsList().map { TextSearchResult(it.fullPath, it.relativePath, "") }
        } else if (directoryId != null) {
            return q.searchTextWithDirectory(
                pattern, pattern, directoryId, limit
            ).awaitAsList().map { TextSearchResult(it.fullPath, it.relativePath, "") }
        } else if (language != null) {
            return q.searchTextWithLanguage(
                pattern, pattern, language, limit
            ).awaitAsList().map { TextSearchResult(it.fullPath, it.relativePath, "") }
        }
        return q.searchTextBasic(pattern, pattern, limit)
            .awaitAsList().map { TextSearchResult(it.fullPath, it.relativePath, "") }
    }
}
