package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.model.FileMetricsResult
import com.seldaro.ai.model.ImpactAnalysisResult
import com.seldaro.ai.model.ProjectMetricsSummary

class AppDataRepositoryImpl() : AppDataRepository {

    // ‚îÄ‚îÄ METRICS SUMMARY ‚îÄ‚îÄ

    override suspend fun getMetricsSummary(directoryId: Long?): ProjectMetricsSummary {
        // Both branches map the row field by field in the same way, so a change to one mapping
        // must be mirrored in the other.
        return if (directoryId == null) {
            // No directory selected ‚Äî get a total summary across all project files
            val row = q.getMetricsSummaryAll().awaitAsOne()
            // The aggregate columns are nullable, as SQL SUM, AVG and MAX give null over no rows.
            // Defaulting them to zero lets an empty selection report all zeros.
            ProjectMetricsSummary(
                totalFiles = row.fileCount.toInt(),
                totalLines = row.totalLines?.toLong() ?: 0L,
                totalCodeLines = row.totalCodeLines?.toLong() ?: 0L,
                totalCommentLines = row.totalCommentLines?.toLong() ?: 0L,
                totalBlankLines = row.totalBlankLines?.toLong() ?: 0L,
                avgComplexity = row.avgComplexity ?: 0.0,
                maxComplexity = row.maxComplexity?.toInt() ?: 0,
                totalFunctions = row.totalFunctions?.toLong() ?: 0L,
                totalClasses = row.totalClasses?.toLong() ?: 0L,
            )
        } else {
            // Directory is selected ‚Äî get summary only for that directory's files
            val row = q.getMetricsSummaryForDirectory(directoryId).awaitAsOne()
            ProjectMetricsSummary(
                totalFiles = row.fileCount.toInt(),
                totalLines = row.totalLines?.toLong() ?: 0L,
                totalCodeLines = row.totalCodeLines?.toLong() ?: 0L,
                totalCommentLines = row.totalCommentLines?.toLong() ?: 0L,
                totalBlankLines = row.totalBlankLines?.toLong() ?: 0L,
                avgComplexity = row.avgComplexity ?: 0.0,
                maxComplexity = row.maxComplexity?.toInt() ?: 0,
                totalFunctions = row.totalFunctions?.toLong() ?: 0L,
                totalClasses = row.totalClasses?.toLong() ?: 0L,
            )
        }
    }

    override suspend fun getAllFileMetrics(directoryId: Long?): List<FileMetricsResult> {
        return if (directoryId == null) {
            // The fields are passed by position, so their order must match the FileMetricsResult
            // constructor.
            q.getAllFileMetrics().awaitAsList().map { m ->
                FileMetricsResult(m.fullPath, m.relativePath, m.language, m.totalLines.toInt(), m.codeLines.toInt(), m.commentLines.toInt(), m.blankLines.toInt(), m.cyclomaticComplexity.toInt(), m.maxFunctionComplexity.toInt(), m.functionCount.toInt(), m.classCount.toInt(), m.avgFunctionLength)
            }
        } else {
            q.getAllFileMetricsForDirectory(directoryId).awaitAsList().map { m ->
                FileMetricsResult(m.fullPath, m.relativePath, m.language, m.totalLines.toInt(), m.codeLines.toInt(), m.commentLines.toInt(), m.blankLines.toInt(), m.cyclomaticComplexity.toInt(), m.maxFunctionComplexity.toInt(), m.functionCount.toInt(), m.classCount.toInt(), m.avgFunctionLength)
            }
        }
    }

    // ‚îÄ‚îÄ DEPENDENCIES ‚îÄ‚îÄ

    override suspend fun getDependenciesForFile(fileId: Long): List<DependencyResult> =
        q.getDependenciesForFile(fileId).awaitAsList()
            .map { DependencyResult(it.fullPath, it.relativePath) }

    override suspend fun getDependentsOfFile(fileId: Long): List<DependencyResult> =
        q.getDependentsOfFile(fileId).awaitAsList()
            .map { DependencyResult(it.fullPath, it.relativePath) }

    // ‚îÄ‚îÄ DEAD CODE ‚îÄ‚îÄ

    override suspend fun findUnreferencedSymbols(directoryId: Long?, limit: Long): List<DeadCodeResult> {
        return if (directoryId == null) {
            q.findUnreferencedSymbols(limit).awaitAsList().map {
                // A missing line number stays null rather than being defaulted.
                DeadCodeResult(it.name, it.kind, it.fullPath, it.relativePath, it.lineNumber?.toInt(), it.signature)
            }
        } else {
            q.findUnreferencedSymbolsForDirectory(directoryId, limit).awaitAsList().map {
                DeadCodeResult(it.name, it.kind, it.fullPath, it.relativePath, it.lineNumber?.toInt(), it.signature)
            }
        }
    }

    // ‚îÄ‚îÄ IMPACT ANALYSIS ‚îÄ‚îÄ

    override suspend fun analyzeImpact(symbolName: String): ImpactAnalysisResult {
        val references = findReferencesForSymbolName(symbolName)
        val callers = getCallersForSymbolName(symbolName)

        // The set removes duplicates, so a file holding both a reference and a caller counts once
        // toward the risk level.
        val affectedFiles = (references.map { it.filePath } + callers.map { it.filePath })
            .toSet()

        // Risk is graded by distinct affected files, not by reference count: over 20 is CRITICAL,
        // 11–20 HIGH, 4–10 MEDIUM, 0–3 LOW. For example, 12 files is HIGH, and exactly 3 is LOW.
        val risk = when {
            affectedFiles.size > 20 -> "CRITICAL"
            affectedFiles.size > 10 -> "HIGH"
            affectedFiles.size > 3 -> "MEDIUM"
            else -> "LOW"
        }

        // The totals count every match, while the top lists keep only the first 10 in query order.
        return ImpactAnalysisResult(
            symbolName = symbolName,
            totalReferences = references.size,
            totalCallers = callers.size,
            affectedFiles = affectedFiles.size,
            riskLevel = risk,
            topReferences = references.take(10),
            topCallers = callers.take(10),
        )
    }
}
