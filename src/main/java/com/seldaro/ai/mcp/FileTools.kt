/*
 * Turns tool-call arguments into plain-text results for code search, hybrid semantic search,
 * conversation recall, file and chunk reading, file listing, project overview, file structure and
 * symbol usages. Every handler follows the same path: read and check its arguments from the JSON
 * object, query `repository` (or `semanticSearch` or `conversationRetriever`), then build the text
 * with `buildString`. A bad or missing argument returns `errorResult` early, before any lookup.
 * Handlers that take a directory go through `resolveDirectory`, and `formatContent` and
 * `formatSize` are shared formatters used by the file and listing handlers.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ConversationRetriever
import com.seldaro.ai.indexer.IndexStalenessNotice
import kotlinx.serialization.json.JsonObject

/**
 * File-oriented MCP tool handlers: text/symbol search, chunk & file retrieval, listing,
 * project overview, structure, and symbol usages.
 */

private const val MAX_AMBIGUOUS_CANDIDATES = 10

/**
 * One matched line for the usage report: `lineNumber` is one-based, and `lineText` keeps the raw
 * line, which is trimmed only when printed.
 */
private data class UsageLine(val lineNumber: Int, val lineText: String)

internal suspend fun ToolDispatcherImpl.handleSearchCode(arguments: JsonObject?): ToolCallResult {
    val query = arguments?.stringOrNull("query")
    if (query.isNullOrEmpty()) return errorResult("Error: 'query' required")
    val directory = arguments?.stringOrNull("directory")
    val language = arguments?.stringOrNull("language")
    /**
     * The directory, language and limit are optional, and a null limit is left to
     * `clampResultLimit` to settle.
     */
    val limit = clampResultLimit(arguments?.intOrNull("limit"))

    // If the caller passed a directory arg that doesn't resolve, refuse rather
    // than silently widening the search.
    val directoryId = when (val resolution = resolveDirectory(directory)) {
        is DirectoryResolution.NotRequested -> null
        is DirectoryResolution.Resolved -> resolution.directoryId
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
    }

    /**
     * Picks which files match; the line scan below only chooses which rows to show from each of
     * those files.
     */
    val results = repository.searchText(query, directoryId, language, limit)

    if (results.isEmpty()) {
        return textResult(IndexStalenessNotice.decorate("No results found for '$query'"))
    }

    val output = buildString {
        appendLine("Found ${results.size} file(s) matching '$query':")
        appendLine()
        val lowerQuery = query.lowercase()
        for (file in results) {
            // Each result costs one more fetch; when the file has no content, only its header and
            // a blank line are written.
            val content = repository.fetchFileByPath(file.fullPath)?.content

            appendLine("--- ${file.relativePath} ---")

            if (content != null) {
                val lines = content.lines()
                // Rows match case-insensitively against the lowered query, so "Foo" finds "foo"
                // and "FOO"; indices are zero-based here.
                val matchingRows = lines.indices
                    .filter { idx -> lines[idx].lowercase().contains(lowerQuery) }
                    .toList()

                val maxGroups = 8
                for (rowIndex in matchingRows.take(maxGroups)) {
                    val rangeStart = maxOf(0, rowIndex - 3)
                    val rangeEnd = minOf(lines.size - 1, rowIndex + 3)

                    for (row in rangeStart..rangeEnd) {
                        val lineNum = row + 1
                        // ">" marks the matching row, and context rows get a space so the columns
                        // line up.
                        val marker = if (row == rowIndex) ">" else " "
                        appendLine("$marker $lineNum: ${lines[row]}")
                    }
                    appendLine()
                }

                // Only the first eight matches per file are expanded; with 11 matches this prints
                // "... and 3 more matches".
                if (matchingRows.size > maxGroups) {
                    appendLine("... and ${matchingRows.size - maxGroups} more matches")
                }
            }
            appendLine()
        }
    }
    return textResult(output)
}

internal suspend fun ToolDispatcherImpl.handleSemanticSearch(arguments: JsonObject?): ToolCallResult {
    val query = arguments?.stringOrNull("query")
    if (query.isNullOrEmpty()) return errorResult("Error: 'query' required")
    // When no semantic search component is wired into the dispatcher, the tool reports that it is
    // unavailable instead of falling back to text search.
    val search = semanticSearch ?: return errorResult("semantic_search is not available in this context")

    val directory = arguments?.stringOrNull("directory")
    val directoryId = when (val resolution = resolveDirectory(directory)) {
        is DirectoryResolution.NotRequested -> null
        is DirectoryResolution.Resolved -> resolution.directoryId
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
    }

    // The limit defaults to 10 and is clamped to 1..50, so 0 becomes 1 and 200 becomes 50.
    val limit = arguments?.intOrNull("limit")?.coerceIn(1, 50) ?: 10
    // Hybrid semantic + full-text search; text-only when no embedding
    // provider is configured.
    val result = search.hybridSearch(query, directoryId, limit)

    if (result.results.isEmpty()) {
        return textResult(IndexStalenessNotice.decorate("No results found for '$query'"))
    }

    // A null provider id means the ranking came from full-text matching alone, and the header says
    // so.
    val provider = result.semanticProviderId
    val header = if (provider != null) {
        "semantic via $provider + text"
    } else {
        "text-only (no embedding provider)"
    }
    val output = buildString {
        appendLine("Hybrid search results for '$query' ($header):")
        appendLine()
        var index = 0
        for (match in result.results) {
            index++
            val location = match.startLine?.let { "${match.relativePath}:$it" }
                ?: match.relativePath
            // Truncate the score to 4 decimal places.
            val scoreStr = (match.score * 10000.0).toInt() / 10000.0
            // A score of 0.987654 prints as 0.9876. The match type enum name is lowercased for
            // display.
            appendLine("$index. $location [${match.matchType.name.lowercase()}] score=$scoreStr")
            match.snippet?.takeIf { it.isNotBlank() }?.let {
                // Shows only the first non-blank line of the snippet, trimmed, so multi-line
                // snippets stay one line per hit.
                val first = it.lineSequence().firstOrNull { line -> line.isNotBlank() }?.trim()
                    ?: it.take(120)
                appendLine("   $first")
            }
        }
    }
    return textResult(output)
}

internal suspend fun ToolDispatcherImpl.handleRecallConversation(arguments: JsonObject?): ToolCallResult {
    val query = arguments?.stringOrNull("query")
    if (query.isNullOrEmpty()) return errorResult("Error: 'query' required")
    val retriever = conversationRetriever
        ?: return errorResult("recall_conversation is not available in this context")

    val recallConversationId = arguments?.stringOrNull("conversationId")
    // `k` defaults to 6 and is clamped to 1..6, so asking for 20 turns still yields at most 6.
    val k = (arguments?.intOrNull("k") ?: 6).coerceIn(1, 6)
    // Without a conversationId the recall searches across conversations and carries the
    // current conversation's business id. With one, the business id is sent empty.
    return textResult(
        retriever.recallText(
            ConversationRetriever.RecallRequest(
                conversationId = recallConversationId ?: "",
                query = query,
                maxTurns = k,
                crossSession = recallConversationId == null,
                businessId =
                    if (recallConversationId == null) conversationBusinessIdSupplier() else "",
            )
        )
    )
}

internal suspend fun ToolDispatcherImpl.handleGetFile(arguments: JsonObject?): ToolCallResult {
    val path = arguments?.stringOrNull("path")
    if (path.isNullOrEmpty()) return errorResult("Error: 'path' required")

    val startLine = arguments?.intOrNull("startLine")
    val endLine = arguments?.intOrNull("endLine")

    // Tries the path as given first; the pattern fallback runs only when there is no exact hit or
    // the hit has no content.
    val file = repository.fetchFileByPath(path)
    val fileContent = file?.content
    if (file != null && fileContent != null) {
        // Re-validate the indexed path before returning its content.
        val guardError = validateSafePath(file.fullPath)
        if (guardError != null) return errorResult(guardError)
        return textResult(formatContent(file.fullPath, fileContent, startLine, endLine))
    }

    // Fall back to a substring pattern match and resolve a unique candidate.
    val candidates = repository.listFiles(pattern = "*$path*").take(MAX_AMBIGUOUS_CANDIDATES)
    when {
        candidates.size == 1 -> {
            // The unique candidate is fetched by its full path and checked by the same path guard
            // as a direct hit.
            val resolved = repository.fetchFileByPath(candidates[0].fullPath)
            val resolvedContent = resolved?.content
            if (resolved != null && resolvedContent != null) {
                val guardError = validateSafePath(resolved.fullPath)
                if (guardError != null) return errorResult(guardError)
                return textResult(formatContent(resolved.fullPath, resolvedContent, startLine, endLine))
            }
            return errorResult("File not found: $path")
        }
        candidates.size > 1 -> return textResult(buildString {
            appendLine("Multiple files match '$path'. Be more specific:")
            appendLine()
            for (candidate in candidates) {
                appendLine("  ${candidate.fullPath}")
            }
        })
        else -> return errorResult("File not found: $path")
    }
}

internal suspend fun ToolDispatcherImpl.handleGetChunk(arguments: JsonObject?): ToolCallResult {
    val symbol = arguments?.stringOrNull("symbol")
    if (symbol.isNullOrEmpty()) return errorResult("Error: 'symbol' required")

    val fileHint = arguments?.stringOrNull("file")

    // A file hint narrows the symbol lookup. Either way only the first returned chunk is used, and
    // any other chunks with the same name are dropped.
    val chunk = if (fileHint != null) {
        repository.getChunkBySymbolNameAndFile(symbol, fileHint)
            .firstOrNull()
    } else {
        repository.getChunkBySymbolName(symbol).firstOrNull()
    }

    if (chunk == null) {
        return errorResult("No chunk found for symbol '$symbol'")
    }

    repository.listFiles(pattern = null)
    // Find the listed file whose indexed id matches the chunk's file.
    val relativePath = repository.listFiles()
        .firstOrNull { repository.fetchFileByPath(it.fullPath)?.id == chunk.fileId }?.relativePath ?: "unknown"

    val output = buildString {
        appendLine("File: $relativePath")
        // Falls back to the requested symbol when the chunk has no name.
        appendLine("${chunk.kind}: ${chunk.name ?: symbol} (lines ${chunk.startLine}-${chunk.endLine})")
        appendLine("-".repeat(60))
        chunk.content.lines().forEachIndexed { i, line ->
            val lineNum = chunk.startLine + i
            appendLine("${lineNum.toString().padStart(4)} | $line")
        }
    }
    return textResult(output)
}

internal suspend fun ToolDispatcherImpl.handleListFiles(arguments: JsonObject?): ToolCallResult {
    val directory = arguments?.stringOrNull("directory")
    val pattern = arguments?.stringOrNull("pattern")
    val language = arguments?.stringOrNull("language")

    // An unresolvable directory is refused rather than ignored, as in the search handlers.
    val directoryId = when (val resolution = resolveDirectory(directory)) {
        is DirectoryResolution.NotRequested -> null
        is DirectoryResolution.Resolved -> resolution.directoryId
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
    }

    val files = repository.listFiles(directoryId, pattern, language)
    if (files.isEmpty()) return textResult("No files found")

    val output = buildString {
        appendLine("Found ${files.size} file(s):")
        appendLine()
        for (file in files) {
            // A missing size prints as "0 B", and symbol or import counts are left out when zero.
            val size = formatSize(file.sizeBytes ?: 0)
            val symbols = if (file.symbolCount > 0) " ${file.symbolCount} symbols" else ""
            val imports = if (file.importCount > 0) " ${file.importCount} imports" else ""
            // Each row reads like "src/A.kt  [kotlin] 1.5 KB 3 symbols"; a null language shows as
            // "?".
            appendLine("  ${file.relativePath}  [${file.language ?: "?"}] $size$symbols$imports")
        }
    }
    return textResult(output)
}

internal suspend fun ToolDispatcherImpl.handleGetProjectOverview(): ToolCallResult {
    val overview = repository.getProjectOverview()

    val output = buildString {
        appendLine("Project Overview")
        appendLine("================")
        appendLine()
        appendLine("Total Files: ${overview.totalFiles}")
        appendLine("Total Symbols: ${overview.totalSymbols}")
        appendLine()

        for (dir in overview.directories) {
            appendLine("Directory: ${dir.name} (${dir.path})")
            appendLine("  Files: ${dir.fileCount}, Symbols: ${dir.symbolCount}")
            // The last-indexed line is written only for directories that have a timestamp.
            if (dir.lastIndexed != null) {
                appendLine("  Last Indexed: ${dir.lastIndexed}")
            }
            if (dir.languageCounts.isNotEmpty()) {
                // Languages are listed by file count, highest first, so {kt=3, java=7} prints
                // "java: 7, kt: 3".
                val langs = dir.languageCounts.entries
                    .sortedByDescending { it.value }
                    .joinToString(", ") { "${it.key}: ${it.value}" }
                appendLine("  Languages: $langs")
            }
            appendLine()
        }
    }
    return textResult(IndexStalenessNotice.decorate(output))
}

internal suspend fun ToolDispatcherImpl.handleGetFileStructure(arguments: JsonObject?): ToolCallResult {
    val path = arguments?.stringOrNull("path")
    if (path.isNullOrEmpty()) return errorResult("Error: 'path' required")

    // The structure data comes from the index; the user-supplied path is only
    // matched against indexed file paths.
    var resolvedPath = path
    // An empty structure is treated as "path not found" and triggers the resolution below. A file
    // that is indexed but has no symbols takes the same route.
    var structure = repository.getFileStructure(resolvedPath)
    if (structure.isEmpty()) {
        // Try a suffix match first; only fall back to a substring match when
        // the suffix query has no candidates. Require exactly one match
        // before redirecting; otherwise surface a disambiguation list.
        val suffixCandidates = repository.listFiles(pattern = "*$path")
        val candidates = if (suffixCandidates.isNotEmpty()) {
            suffixCandidates
        } else {
            repository.listFiles(pattern = "*$path*")
        }
        when {
            candidates.size == 1 -> {
                // A single candidate is looked up again by its full path. If it still has no
                // symbols, the empty-structure message below is returned.
                resolvedPath = candidates[0].fullPath
                structure = repository.getFileStructure(resolvedPath)
            }
            candidates.size > 1 -> {
                // If exactly one candidate's relative path equals the caller's
                // input, prefer it.
                val exactHit = candidates.filter { it.relativePath == path }
                if (exactHit.size == 1) {
                    resolvedPath = exactHit[0].fullPath
                    structure = repository.getFileStructure(resolvedPath)
                } else {
                    return textResult(buildString {
                        appendLine("'$path' matches ${candidates.size} indexed files. Re-run with one of:")
                        // Lists at most ten paths and reports how many more there are, so a broad
                        // input like "a" cannot flood the output.
                        for (c in candidates.take(MAX_AMBIGUOUS_CANDIDATES)) {
                            appendLine("  ${c.fullPath}")
                        }
                        if (candidates.size > MAX_AMBIGUOUS_CANDIDATES) {
                            appendLine("  … and ${candidates.size - MAX_AMBIGUOUS_CANDIDATES} more")
                        }
                    })
                }
            }
        }
    }

    // Also reached when neither pattern finds any candidate, since the `when` has no branch for
    // zero matches.
    if (structure.isEmpty()) {
        return textResult(IndexStalenessNotice.decorate(
            "No symbols found in '$path'. The file is not in the index, or it has no extractable symbols."
        ))
    }

    val output = buildString {
        // The header shows the caller's input, not the redirected full path.
        appendLine("File Structure: $path")
        appendLine("=".repeat(50))
        appendLine()
        for (item in structure) {
            val lines = when {
                item.lineNumber != null && item.endLine != null -> "lines ${item.lineNumber}-${item.endLine}"
                item.lineNumber != null -> "line ${item.lineNumber}"
                else -> ""
            }
            // A signature, when present, replaces the kind-and-name fallback.
            if (!item.signature.isNullOrEmpty()) {
                appendLine("  ${item.signature}  [$lines]")
            } else {
                appendLine("  ${item.kind} ${item.name}  [$lines]")
            }
        }
    }
    return textResult(output)
}

internal suspend fun ToolDispatcherImpl.handleGetSymbolUsages(arguments: JsonObject?): ToolCallResult {
    val symbolName = arguments?.stringOrNull("symbol_name")
        ?: return errorResult("'symbol_name' required")

    // Reject symbol names that are not plain identifiers.
    if (!IDENTIFIER_REGEX.matches(symbolName)) {
        // The echoed input is cut to 32 characters to keep the error short.
        return errorResult("Error: 'symbol_name' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${symbolName.take(32)}')")
    }

    val filePathHint = arguments?.stringOrNull("file_path")

    val definitionPrefixes = listOf(
        "fun ", "class ", "def ", "function ", "object ", "interface ", "struct ",
    )

    // Candidate set is capped at 10 files, total usages capped at 50.
    val searchResults = if (!filePathHint.isNullOrEmpty()) {
        // The hint is tried as an exact path first, then as a substring pattern. Only the first
        // pattern match is used, so an ambiguous hint silently picks one file.
        val startFile = repository.fetchFileByPath(filePathHint)
            ?: repository.listFiles(pattern = "*$filePathHint*").firstOrNull()?.let { repository.fetchFileByPath(it.fullPath) }
        if (startFile != null) {
            // Text search still runs over the whole index; the hint only filters its results down
            // to that one file.
            repository.searchText(symbolName).filter { it.fullPath == startFile.fullPath }
        } else emptyList()
    } else {
        repository.searchText(symbolName)
    }

    // An unresolved hint ends here with the same message as a symbol that appears nowhere.
    if (searchResults.isEmpty()) return textResult("No usages found for '$symbolName'")

    val cappedFiles = searchResults.take(MAX_AMBIGUOUS_CANDIDATES)
    // The per-file cap shares 50 lines among the kept files: 1 file gets 50, 3 files get 16 each,
    // and 10 files get 5 each.
    val perFileCap = (50 / maxOf(cappedFiles.size, 1)).coerceAtLeast(5)

    val allUsages = mutableListOf<Pair<String, List<UsageLine>>>()
    var totalUsages = 0
    for (file in cappedFiles) {
        // Files after the global cap is reached are skipped without being fetched.
        if (totalUsages >= 50) break
        val content = repository.fetchFileByPath(file.fullPath)?.content ?: continue
        val usages = mutableListOf<UsageLine>()

        for ((lineIndex, lineText) in content.lines().withIndex()) {
            // Matching is a case-sensitive substring test, unlike the lowercased scan in
            // `handleSearchCode`. So "Foo" also matches inside "FooBar".
            if (!lineText.contains(symbolName)) continue
            val trimmed = lineText.trimStart()
            // A line counts as a definition when its trimmed text starts with one of the keywords;
            // such lines are skipped and don't count toward either cap.
            val isDef = definitionPrefixes.any { prefix ->
                trimmed.startsWith(prefix) && trimmed.contains(symbolName)
            }
            if (!isDef) {
                usages.add(UsageLine(lineIndex + 1, lineText))
                totalUsages++
                if (usages.size >= perFileCap || totalUsages >= 50) break
            }
        }

        // Files whose matches were all definition lines are left out of the report.
        if (usages.isNotEmpty()) {
            allUsages.add(Pair(file.relativePath, usages))
        }
    }

    if (allUsages.isEmpty()) {
        return textResult("No usage lines found for '$symbolName' (only definition lines encountered)")
    }

    val output = buildString {
        // The file count covers only files that produced usage lines, which can be fewer than the
        // ten searched.
        appendLine("Usages of '$symbolName' ($totalUsages usage(s) across ${allUsages.size} file(s)):")
        appendLine()
        for ((filePath, usages) in allUsages) {
            appendLine("File: $filePath")
            for (usage in usages) {
                appendLine("  L${usage.lineNumber}: ${usage.lineText.trim()}")
            }
            appendLine()
        }
        // The note is shown only when the 50-usage total was actually hit.
        if (totalUsages >= 50) appendLine("(capped at 50 usages across 10 files)")
    }
    return textResult(output)
}


internal fun ToolDispatcherImpl.formatContent(path: String, content: String, startLine: Int?, endLine: Int?): String {
    val allLines = content.lines()

    // `startLine` is one-based and becomes a zero-based `from` clamped to 0..size, so a start of 0
    // or below reads from the first line.
    val from = ((startLine ?: 1) - 1).coerceIn(0, allLines.size)
    val to = (endLine ?: allLines.size).coerceIn(0, allLines.size).coerceAtLeast(from)

    return buildString {
        appendLine("File: $path")
        if (startLine != null || endLine != null) {
            // The range header appears whenever either bound was given; otherwise only the total
            // line count is shown.
            appendLine("Lines: ${from + 1}-$to of ${allLines.size}")
        } else {
            appendLine("Lines: ${allLines.size}")
        }
        appendLine("-".repeat(60))

        for (i in from until to) {
            val lineNum = i + 1
            // Numbers are padded to four columns, so files past 9999 lines push their rows one
            // column wider.
            appendLine("${lineNum.toString().padStart(4)} | ${allLines[i]}")
        }
    }
}

/**
 * Values under 1024 print as whole bytes, and larger ones as KB or MB truncated to one decimal.
 * For example, 1536 gives "1.5 KB" and 1048575 gives "1023.9 KB", not "1024.0 KB".
 */
internal fun ToolDispatcherImpl.formatSize(bytes: Int): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1048576 -> {
        val kb = bytes / 1024.0
        // Truncate to one decimal place.
        "${(kb * 10.0).toInt() / 10.0} KB"
    }
    else -> {
        // 3145728 bytes print as "3.0 MB".
        val mb = bytes / 1048576.0
        "${(mb * 10.0).toInt() / 10.0} MB"
    }
}
