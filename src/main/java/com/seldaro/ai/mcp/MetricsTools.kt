/*
 * Turns repository queries for code metrics, unreferenced symbols and symbol impact into
 * plain-text tool results for ToolDispatcherImpl. Each handler reads optional arguments from the
 * JSON object. Where a directory scope applies, it resolves that scope with resolveDirectory, then
 * queries repository and builds a fixed-width text report returned through textResult. Invalid
 * input and unknown directories go through errorResult instead. Empty dead-code and all-metrics
 * results are wrapped by IndexStalenessNotice.decorate, and handleGetMetrics reuses
 * formatFileMetrics for its single-file branch.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.indexer.IndexStalenessNotice

import kotlinx.serialization.json.JsonObject

/**
 * Analysis tools (metrics, dead code, impact), written as extensions on ToolDispatcherImpl.
 * Each handler receives the tool arguments once from the call site.
 */
internal suspend fun ToolDispatcherImpl.handleGetMetrics(args: JsonObject?): ToolCallResult {
    // A non-empty file argument takes precedence, and any directory argument is then ignored.
    val filePath = args?.stringOrNull("file")
    val dirPath = args?.stringOrNull("directory")
    return if (!filePath.isNullOrEmpty()) {
        // File-specific metrics — support both fullPath and relativePath lookup
        val metrics = repository.getFileMetricsByPath(filePath)
            ?: run {
                // Try fuzzy lookup
                val files = repository.listFiles(pattern = "*$filePath*")
                // The wildcard lookup is accepted only when exactly one file matches, so "Foo.kt"
                // matching both a/Foo.kt and b/Foo.kt produces no metrics and falls through to the
                // "No metrics found" message.
                if (files.size == 1) {
                    repository.getFileMetricsByPath(files[0].fullPath)
                } else {
                    null
                }
            }
        if (metrics == null) {
            textResult("No metrics found for '$filePath'")
        } else {
            textResult(formatFileMetrics(metrics))
        }
    } else {
        // Project/directory summary
        val dirId = when (val r = resolveDirectory(dirPath)) {
            is DirectoryResolution.NotRequested -> null
            is DirectoryResolution.Resolved -> r.directoryId
            is DirectoryResolution.NotFound -> return errorResult(r.refusalText())
        }
        // A null dirId, when no directory was requested, asks for the whole-project summary, and
        // an unknown directory has already returned an error from the when above.
        val summary = repository.getMetricsSummary(dirId)
        val sb = StringBuilder()
        sb.appendLine("Project Metrics Summary")
        sb.appendLine("=======================")
        sb.appendLine()
        sb.appendLine("Files analyzed:    ${summary.totalFiles}")
        sb.appendLine("Total lines:       ${summary.totalLines}")
        sb.appendLine("Code lines:        ${summary.totalCodeLines}")
        sb.appendLine("Comment lines:     ${summary.totalCommentLines}")
        sb.appendLine("Blank lines:       ${summary.totalBlankLines}")
        // Skipping the ratio when there are no lines avoids dividing by zero on an empty scope.
        if (summary.totalLines > 0) {
            val commentPct = summary.totalCommentLines.toDouble() / summary.totalLines * 100
            // Truncates to one decimal rather than rounding. For example, 12.345% becomes 123.45,
            // then 123, then 12.3.
            sb.appendLine("Comment ratio:     ${(commentPct * 10).toLong() / 10.0}%")
        }
        // Uses the same truncation, so an average of 4.87 prints as 4.8.
        sb.appendLine("Avg complexity:    ${(summary.avgComplexity * 10).toLong() / 10.0}")
        sb.appendLine("Max complexity:    ${summary.maxComplexity}")
        sb.appendLine("Total functions:   ${summary.totalFunctions}")
        sb.appendLine("Total classes:     ${summary.totalClasses}")

        textResult(sb.toString())
    }
}

internal suspend fun ToolDispatcherImpl.handleFindDeadCode(args: JsonObject?): ToolCallResult {
    val dirPath = args?.stringOrNull("directory")
    // Defaults to 50 and is clamped to 1..1000, so 0 becomes 1 and 5000 becomes 1000.
    val limit = (args?.intOrNull("limit")?.toLong() ?: 50L).coerceIn(1, 1000)

    val dirId = when (val r = resolveDirectory(dirPath)) {
        is DirectoryResolution.NotRequested -> null
        is DirectoryResolution.Resolved -> r.directoryId
        is DirectoryResolution.NotFound -> return errorResult(r.refusalText())
    }

    val unreferenced = repository.findUnreferencedSymbols(dirId, limit = limit)

    if (unreferenced.isEmpty()) {
        // The message states that only the examined symbols were checked, so an empty result is
        // not presented as proof that every symbol is used.
        val scope = if (dirPath != null) "in directory '$dirPath'" else "across the indexed codebase"
        return textResult(
            IndexStalenessNotice.decorate(
                "No unreferenced symbols found $scope (searched up to $limit). This means none of the symbols examined were flagged as unreferenced — not a guarantee every symbol is used.",
            ),
        )
    }

    val sb = StringBuilder()
    sb.appendLine("Found ${unreferenced.size} potentially unreferenced symbol(s):")
    sb.appendLine()

    for (sym in unreferenced) {
        sb.appendLine("  ${sym.kind} ${sym.symbolName} (${sym.relativePath}:${sym.lineNumber ?: 0})")
        // Null and empty signatures both produce no indented line.
        sym.signature?.let {
            if (it.isNotEmpty()) sb.appendLine("    $it")
        }
    }

    sb.appendLine()
    sb.appendLine("Note: These symbols have no cross-references in the indexed codebase.")
    sb.appendLine("They may still be used via reflection, dynamic calls, or external consumers.")

    return textResult(sb.toString())
}

internal suspend fun ToolDispatcherImpl.handleFindComplexFiles(args: JsonObject?): ToolCallResult {
    // Defaults to a threshold of 10 and a limit of 20, and both values are passed straight to the
    // repository, which does the filtering and ordering.
    val threshold = args?.intOrNull("threshold")?.toLong() ?: 10L
    val limit = args?.intOrNull("limit")?.toLong() ?: 20L

    val files = repository.getFilesAboveComplexity(threshold, limit)

    if (files.isEmpty()) {
        return textResult("No files found with complexity above $threshold")
    }

    val sb = StringBuilder()
    sb.appendLine("Files with cyclomatic complexity > $threshold:")
    sb.appendLine()

    // Table-style output
    sb.appendLine("  ${"File".padEnd(50)} Complexity  Functions  LOC")
    sb.appendLine("  ${"-".repeat(50)} ----------  ---------  ---")

    for (m in files) {
        // Keeps the last 48 characters so the file-name end of a long path survives. A
        // 60-character path loses its first 12 characters, and padding to 50 keeps the numeric
        // columns aligned.
        val name = m.relativePath.takeLast(48)
        sb.appendLine(
            "  ${name.padEnd(50)} ${m.cyclomaticComplexity.toString().padStart(10)}  ${m.functionCount.toString().padStart(9)}  ${m.totalLines}",
        )
    }

    return textResult(sb.toString())
}

/**
 * Builds the detailed single-file report, and a missing language prints as "unknown".
 */
fun ToolDispatcherImpl.formatFileMetrics(m: com.seldaro.ai.model.FileMetricsResult): String =
    buildString {
        appendLine("Metrics for '${m.relativePath}':")
        appendLine()
        appendLine("Language:            ${m.language ?: "unknown"}")
        appendLine("Total lines:         ${m.totalLines}")
        appendLine("Code lines:          ${m.codeLines}")
        appendLine("Comment lines:       ${m.commentLines}")
        appendLine("Blank lines:         ${m.blankLines}")
        if (m.totalLines > 0) {
            // Multiplying by 1000 before truncating and dividing by 10.0 gives one truncated
            // decimal. For example, 7 comment lines of 30 gives 233.33, then 233, then 23.3%.
            appendLine("Comment ratio:       ${(m.commentLines.toDouble() / m.totalLines * 1000).toLong() / 10.0}%")
        }
        appendLine("Cyclomatic complex.: ${m.cyclomaticComplexity}")
        appendLine("Max func complex.:   ${m.maxFunctionComplexity}")
        appendLine("Function count:      ${m.functionCount}")
        appendLine("Class count:         ${m.classCount}")
        // The average function length is truncated to one decimal in the same way as the other
        // ratios.
        appendLine("Avg function length: ${(m.avgFunctionLength * 10).toLong() / 10.0} lines")
    }

internal suspend fun ToolDispatcherImpl.handleAnalyzeImpact(args: JsonObject?): ToolCallResult {
    val symbol = args?.stringOrNull("symbol")
    // Both a missing symbol and an empty symbol are rejected before any repository call.
    if (symbol.isNullOrEmpty()) return errorResult("Error: 'symbol' required")
    // Regex-anchored identifier cap.
    if (!IDENTIFIER_REGEX.matches(symbol)) {
        // The echoed input is cut to 32 characters so an oversized rejected value does not flood
        // the error text.
        return errorResult("Error: 'symbol' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${symbol.take(32)}')")
    }

    // A null result means the symbol is absent from the index, and that case is reported as normal
    // text rather than as an error.
    val r = repository.analyzeImpact(symbol) ?: return textResult("No symbol named '$symbol' found in the index.")

    val sb = StringBuilder()
    sb.appendLine("Impact analysis for '${r.symbolName}':")
    sb.appendLine()
    sb.appendLine("Direct references:  ${r.directReferences}")
    sb.appendLine("Direct callers:     ${r.directCallers}")
    sb.appendLine("Files affected:     ${r.fileReferences}")
    sb.appendLine("Risk level:         ${r.riskLevel}")
    sb.appendLine()

    // Each section is printed only when it has entries, and a reference's context line appears
    // only when it is non-empty.
    if (r.topReferences.isNotEmpty()) {
        sb.appendLine("Top references:")
        for (ref in r.topReferences) {
            sb.appendLine("  ${ref.relativePath}:${ref.lineNumber}")
            ref.context?.let {
                if (it.isNotEmpty()) sb.appendLine("    $it")
            }
        }
        sb.appendLine()
    }

    if (r.topCallers.isNotEmpty()) {
        sb.appendLine("Top callers:")
        for (caller in r.topCallers) {
            sb.appendLine("  ${caller.symbolName} (${caller.relativePath}:${caller.lineNumber})")
        }
    }

    return textResult(sb.toString())
}

internal suspend fun ToolDispatcherImpl.handleGetAllMetrics(args: JsonObject?): ToolCallResult {
    val dirPath = args?.stringOrNull("directory")

    val dirId = when (val r = resolveDirectory(dirPath)) {
        is DirectoryResolution.NotRequested -> null
        is DirectoryResolution.Resolved -> r.directoryId
        is DirectoryResolution.NotFound -> return errorResult(r.refusalText())
    }
    // A null dirId returns metrics for every indexed file, mirroring the scope handling in
    // handleGetMetrics.
    val metricsList = repository.getAllFileMetrics(dirId)

    if (metricsList.isEmpty()) {
        val scope = if (dirPath != null) "for directory '$dirPath'" else "for any indexed directory"
        return textResult(
            IndexStalenessNotice.decorate(
                "No file metrics found $scope. Index a directory first, or the analysis pass for this scope hasn't produced metrics yet.",
            ),
        )
    }

    val sb = StringBuilder()
    sb.appendLine("Per-file metrics (${metricsList.size} files):")
    sb.appendLine()
    sb.appendLine("  ${"File".padEnd(45)} Lang    LOC  Code  Cmnt  Cmplx  Funcs  Classes")
    sb.appendLine("  ${"-".repeat(45)} -----  ----  ----  ----  -----  -----  -------")

    for (m in metricsList) {
        // Taking the last 43 characters and padding to 45 leaves at least two spaces before the
        // language column.
        val name = m.relativePath.takeLast(43).padEnd(45)
        // The language falls back to "?" and is padded then cut to exactly 5 characters, so
        // "kotlin" prints as "kotli" and the columns stay aligned.
        sb.appendLine(
            "  $name ${(m.language ?: "?").padEnd(5).take(5)}  ${m.totalLines.toString().padStart(4)}  ${m.codeLines.toString().padStart(4)}  ${m.commentLines.toString().padStart(4)}  ${m.cyclomaticComplexity.toString().padStart(5)}  ${m.functionCount.toString().padStart(5)}  ${m.classCount.toString().padStart(7)}",
        )
    }

    return textResult(sb.toString())
}
