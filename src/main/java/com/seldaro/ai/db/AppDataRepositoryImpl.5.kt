package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.SymbolSearchResult

class AppDataRepositoryImpl : AppDataRepository {

    // ── Search ────────────────────────────────────────────────────────────────

    override suspend fun searchSymbols(
        query: String,
        kind: String?,
        directoryId: Long?,
        limit: Long,
        offset: Long,
    ): List<SymbolSearchResult> {
        // SQL LIKE pattern matching the query anywhere in the text
        val pattern = "%${query}%"
        // Each combination of the two optional filters has its own query. Every query takes the
        // same pattern twice, so both pattern parameters always match the same text. An empty
        // query gives "%%", which matches any non-null value.
        return if (kind != null && directoryId != null) {
            q.searchSymbolsWithKindAndDirectory(pattern, pattern, kind, directoryId, limit, offset)
                .awaitAsList()
                .map { it.run { SymbolSearchResult(name, this.kind, lineNumber?.toInt(), signature = signature, fullPath = fullPath, relativePath = relativePath) } }
        } else if (kind != null) {
            q.searchSymbolsWithKind(pattern, pattern, kind, limit, offset)
                .awaitAsList()
                .map { it.run { SymbolSearchResult(name, this.kind, lineNumber?.toInt(), signature = signature, fullPath = fullPath, relativePath = relativePath) } }
        } else if (directoryId != null) {
            q.searchSymbolsWithDirectory(pattern, pattern, directoryId, limit, offset)
                .awaitAsList()
                .map { it.run { SymbolSearchResult(name, this.kind, lineNumber?.toInt(), signature = signature, fullPath = fullPath, relativePath = relativePath) } }
        } else {
            q.searchSymbolsBasic(pattern, pattern, limit, offset)
                .awaitAsList()
                .map { it.run { SymbolSearchResult(name, this.kind, lineNumber?.toInt(), signature = signature, fullPath = fullPath, relativePath = relativePath) } }
        }
    }

    override suspend fun listFiles(
        directoryId: Long?,
        pattern: String?,
        language: String?,
        limit: Long,
        offset: Long,
    ): List<com.seldaro.ai.model.FileListResult> {
        // Only the first non-null filter is applied, in the order directory, pattern, language.
        // Any later filters are ignored.
        return if (directoryId != null) {
            q.listFilesWithDirectory(directoryId, limit, offset)
                .awaitAsList().map { it.toFileListResult() }
        } else if (pattern != null) {
            q.listFilesWithPattern(pattern, limit, offset)
                .awaitAsList().map { it.toFileListResult() }
        } else if (language != null) {
            q.listFilesWithLanguage(language, limit, offset)
                .awaitAsList().map { it.toFileListResult() }
        } else {
            q.listFilesBasic(limit, offset)
                .awaitAsList().map { it.toFileListResult() }
        }
    }

    /**
     * Rows with a null language are dropped, so the map never holds a null key. If two rows share
     * a language, associate keeps the later count.
     */
    override suspend fun languageCountsForDirectory(directoryId: Long): Map<String, Long> {
        return q.languageCountsForDirectory(directoryId)
            .awaitAsList()
            .filter { it.language != null }
            .associate { it.language!! to it.count }
    }

    /**
     * toInt keeps only the low 32 bits, so line numbers above Int.MAX_VALUE would wrap.
     */
    override suspend fun getFileStructure(fullPath: String): List<FileStructureEntry> {
        return q.getFileStructure(fullPath)
            .awaitAsList()
            .map { FileStructureEntry(it.name, it.kind, it.lineNumber?.toInt(), it.endLine?.toInt(), it.signature) }
    }
}
