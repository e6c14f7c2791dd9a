/*
 * Formats symbol-graph tool calls on ToolDispatcherImpl: search, definition lookup, context
 * briefings, references, call graphs and type hierarchies. Each handler reads string arguments
 * from the optional JsonObject and rejects a missing required name with errorResult. It then
 * queries `repository` and builds a plain-text or Markdown report in a StringBuilder, returned
 * through textResult. Most handlers also check the name against IDENTIFIER_REGEX, and several pass
 * their empty-result message through IndexStalenessNotice.decorate. The handlers share no state
 * beyond `repository` and need no call order.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.indexer.IndexStalenessNotice
import kotlinx.serialization.json.JsonObject

internal suspend fun ToolDispatcherImpl.handleSearchSymbols(args: JsonObject?): ToolCallResult {
    // A null args object and an absent key both become the empty string, so the next line rejects
    // both the same way.
    val query = args?.stringOrNull("query").orEmpty()
    if (query.isEmpty()) return errorResult("Error: 'query' required")
    // The error text quotes only the first 32 characters of the rejected input, which keeps an
    // oversized query out of the reply.
    if (!IDENTIFIER_REGEX.matches(query)) {
        return errorResult("Error: 'query' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${query.take(32)}')")
    }
    val kind = args?.stringOrNull("kind")
    val directory = args?.stringOrNull("directory")
    // With no directory the filter stays null and the search covers everything. An unresolvable
    // directory returns the refusal text at once, and a resolved one narrows the search to its id.
    val filterId = when (val r = resolveDirectory(directory)) {
        DirectoryResolution.NotRequested -> null
        is DirectoryResolution.NotFound -> return errorResult(r.refusalText())
        is DirectoryResolution.Resolved -> r.directoryId
    }

    val results = repository.searchSymbols(query, kind, filterId)
    // An empty hit list gets the staleness notice, since missing symbols may only mean the index
    // is behind.
    if (results.isEmpty()) {
        return textResult(IndexStalenessNotice.decorate("No symbols found matching '$query'"))
    }

    val sb = StringBuilder()
    sb.appendLine("Found ${results.size} symbol(s) matching '$query':\n")
    for (result in results) {
        // Prefer the explicit span when present, fall back to the start line.
        val rangeLabel = when {
            result.endLine != null -> "lines ${result.lineNumber ?: 0}-${result.endLine}"
            else -> "line ${result.lineNumber ?: 0}"
        }
        sb.appendLine("  ${result.kind} ${result.name} ($rangeLabel)")
        sb.appendLine("    File: ${result.relativePath}")
        // Null and empty signatures are both skipped, so no bare "Signature:" label is written.
        if (!result.signature.isNullOrEmpty()) {
            sb.appendLine("    Signature: ${result.signature}")
        }
        sb.appendLine()
    }
    return textResult(sb.toString())
}

/**
 * Unlike the other symbol handlers this one skips the identifier check. When `file` is given, the
 * chunk lookup is narrowed to that file.
 */
internal suspend fun ToolDispatcherImpl.handleGetContext(args: JsonObject?): ToolCallResult {
    val symbol = args?.stringOrNull("symbol").orEmpty()
    if (symbol.isEmpty()) return errorResult("Error: 'symbol' required")
    val filePath = args?.stringOrNull("file")

    val sb = StringBuilder()
    sb.appendLine("Context for '$symbol':\n")

    // When several chunks match, only the first one the repository returns is shown.
    val chunk = if (filePath != null) {
        repository.getChunkBySymbolNameAndFile(symbol, filePath).firstOrNull()
    } else {
        repository.getChunkBySymbolName(symbol).firstOrNull()
    }

    // With no definition chunk the reply falls back to a plain text search. It lists at most 10
    // files and, unlike the later section, gives no count of the rest.
    if (chunk == null) {
        sb.appendLine("No definition found for '$symbol'")
        val references = repository.searchText(symbol)
        if (references.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("Found in ${references.size} file(s):")
            references.take(10).forEach { sb.appendLine("  ${it.relativePath}") }
        }
        return textResult(sb.toString())
    }

    // The chunk carries only a file id, so each listed file is fetched by path until its indexed
    // id equals chunk.fileId. That is one lookup per file until a match is found.
    val files = repository.listFiles()
    val fileEntry = files.firstOrNull {
        val indexed = repository.fetchFileByPath(it.fullPath)
        indexed?.id == chunk.fileId
    }
    // If no file matches, the path reads "unknown" and fullPath stays empty. The empty fullPath
    // skips the imports section, and the reference filter below then keeps every result whose
    // fullPath is non-empty.
    val path = fileEntry?.relativePath ?: "unknown"
    val fullPath = fileEntry?.fullPath ?: ""

    sb.appendLine("=== Definition ===")
    sb.appendLine("File: $path (lines ${chunk.startLine}-${chunk.endLine})")
    sb.appendLine()
    // Each source line is numbered from startLine and right-padded to width 4. With startLine 10,
    // the third line prints as "  12 | ...".
    chunk.content.lines().forEachIndexed { i, line ->
        sb.appendLine("${(chunk.startLine + i).toString().padStart(4)} | $line")
    }
    sb.appendLine()

    // Imports are keyed by file id, so resolve the indexed file first.
    if (fullPath.isNotEmpty()) {
        val file = repository.fetchFileByPath(fullPath)
        if (file != null) {
            val imports = repository.getImportsForFile(file.id)
            if (imports.isNotEmpty()) {
                sb.appendLine("=== Imports in $path ===")
                imports.forEach { sb.appendLine("  ${it.importedName}") }
                sb.appendLine()
            }
        }
    }

    // References come from a text search by name. Hits in the defining file are dropped by
    // comparing full paths.
    val references = repository.searchText(symbol)
    val otherRefs = references.filter { it.fullPath != fullPath }
    if (otherRefs.isNotEmpty()) {
        sb.appendLine("=== Referenced in ${otherRefs.size} other file(s) ===")
        otherRefs.take(10).forEach { sb.appendLine("  ${it.relativePath}") }
        // For example, 13 other files print 10 paths followed by "... and 3 more".
        if (otherRefs.size > 10) sb.appendLine("  ... and ${otherRefs.size - 10} more")
        sb.appendLine()
    }

    return textResult(sb.toString())
}

/**
 * One-shot symbol briefing: definition, callers, callees and tests for
 * `symbol` in a single response.
 */
internal suspend fun ToolDispatcherImpl.handleGetSymbolContext(args: JsonObject?): ToolCallResult {
    // The output is Markdown. The symbol goes through the same identifier check as the search
    // query.
    val symbol = args?.stringOrNull("symbol").orEmpty()
    if (symbol.isEmpty()) return errorResult("Error: 'symbol' required")
    if (!IDENTIFIER_REGEX.matches(symbol)) {
        return errorResult("Error: 'symbol' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${symbol.take(32)}')")
    }

    // A null view means the symbol is unknown. Otherwise all four sections are always written,
    // each with its own placeholder when empty.
    val view = repository.getSymbolContext(symbol)
        ?: return textResult(IndexStalenessNotice.decorate("No indexed symbol named '$symbol'."))
    val sb = StringBuilder()
    sb.appendLine("# Symbol context: `$symbol`\n")

    view.definitionChunk?.let { chunk ->
        sb.appendLine("## Definition")
        val rawPath = view.definitionFilePath
        val relPath = rawPath
        // The em-dash path suffix appears only when the view knows the defining file.
        val suffix = if (relPath == null) "" else " — $relPath"
        sb.appendLine("lines ${chunk.startLine}-${chunk.endLine}$suffix")
        sb.appendLine()
        sb.appendLine("```")
        sb.appendLine(chunk.content)
        sb.appendLine("```")
        sb.appendLine()
    } ?: run {
        sb.appendLine("## Definition")
        sb.appendLine("_No indexed definition chunk found for `$symbol`._")
        sb.appendLine()
    }

    sb.appendLine("## Called from:")
    if (view.callers.isEmpty()) {
        sb.appendLine("_(no callers found)_")
    } else {
        view.callers.forEach { ref ->
            val ctx = ref.context?.takeIf { it.isNotBlank() }
            val snippet = if (ctx != null) " — `${ctx.trim().take(120)}`" else ""
            sb.appendLine("- ${ref.relativePath}:${ref.lineNumber}$snippet")
        }
    }
    sb.appendLine()

    sb.appendLine("## Calls:")
    if (view.callees.isEmpty()) {
        sb.appendLine("_(no callees found)_")
    } else {
        view.callees.forEach { c -> sb.appendLine("- ${c.kind} `${c.name}`") }
    }
    sb.appendLine()

    sb.appendLine("## Tested by:")
    if (view.tests.isEmpty()) {
        sb.appendLine("_(no tests reference this symbol)_")
    } else {
        view.tests.forEach { t -> sb.appendLine("- ${t.relativePath}") }
    }

    return textResult(sb.toString())
}

/**
 * No identifier check or directory filter here. Exact-name matches win, and only if there are none
 * is every result from the search shown. For example, "parse" with hits "parse" and "parseAll"
 * shows only "parse".
 */
internal suspend fun ToolDispatcherImpl.handleSearchDefinitions(args: JsonObject?): ToolCallResult {
    val name = args?.stringOrNull("name").orEmpty()
    if (name.isEmpty()) return errorResult("Error: 'name' required")
    val kind = args?.stringOrNull("kind")

    val results = repository.searchSymbols(name, kind)
    val exact = results.filter { it.name == name }
    val displayResults = if (exact.isNotEmpty()) exact else results

    if (displayResults.isEmpty()) {
        return textResult(IndexStalenessNotice.decorate("No definition found for '$name'"))
    }

    val sb = StringBuilder()
    sb.appendLine("Definition(s) for '$name':\n")
    for (result in displayResults) {
        sb.appendLine("  ${result.kind} ${result.name}")
        sb.append("    File: ${result.relativePath}")
        // The ":line" suffix is added only when a line number is known, so unknown lines print the
        // bare path.
        if (result.lineNumber != null) sb.append(":").append(result.lineNumber)
        sb.appendLine()
        if (!result.signature.isNullOrEmpty()) sb.appendLine("    ${result.signature}")
        sb.appendLine()
    }
    return textResult(sb.toString())
}

internal suspend fun ToolDispatcherImpl.handleFindReferences(args: JsonObject?): ToolCallResult {
    val symbol = args?.stringOrNull("symbol").orEmpty()
    if (symbol.isEmpty()) return errorResult("Error: 'symbol' required")
    if (!IDENTIFIER_REGEX.matches(symbol)) {
        return errorResult("Error: 'symbol' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${symbol.take(32)}')")
    }
    // The truncation message below advertises 1000 as the ceiling for `limit`.
    val limit = clampResultLimit(args?.intOrNull("limit"))
    val directory = args?.stringOrNull("directory")
    // The directory filter chooses between the repository's global reference query and its
    // per-directory one. An unknown directory returns the refusal text before any query runs.
    val refs = when (val r = resolveDirectory(directory)) {
        DirectoryResolution.NotRequested ->
            repository.findReferencesForSymbolName(symbol)
        is DirectoryResolution.NotFound -> return errorResult(r.refusalText())
        is DirectoryResolution.Resolved ->
            repository.findReferencesForSymbolNameInDirectory(symbol, r.directoryId)
    }

    if (refs.isEmpty()) {
        return textResult(IndexStalenessNotice.decorate("No references found for '$symbol'"))
    }

    // Truncate post-query so the count line below is consistent.
    val truncated = refs.take(limit.toInt())

    val sb = StringBuilder()
    // Both counts are taken from the truncated list, not the full one. With 250 references and a
    // limit of 100, the line reads "Found 100 reference(s)" and the next line notes "100 of 250".
    sb.appendLine("Found ${truncated.size} reference(s) to '$symbol' across ${truncated.map { it.relativePath }.toSet().size} file(s):")
    if (refs.size > truncated.size) {
        sb.appendLine("(truncated to $limit of ${refs.size} total — raise 'limit' up to 1000 for more)")
    }
    sb.appendLine()
    truncated.forEach { ref ->
        sb.appendLine("--- ${ref.relativePath}:${ref.lineNumber} ---")
        if (!ref.context.isNullOrEmpty()) sb.appendLine("  ${ref.context}")
    }
    return textResult(sb.toString())
}

internal suspend fun ToolDispatcherImpl.handleGetCallGraph(args: JsonObject?): ToolCallResult {
    val symbol = args?.stringOrNull("symbol").orEmpty()
    if (symbol.isEmpty()) return errorResult("Error: 'symbol' required")
    if (!IDENTIFIER_REGEX.matches(symbol)) {
        return errorResult("Error: 'symbol' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${symbol.take(32)}')")
    }
    // Only "callers", "callees" and "both" select sections. Any other value returns just the
    // heading.
    val direction = args?.stringOrNull("direction") ?: "both"

    val sb = StringBuilder()
    sb.appendLine("Call graph for '$symbol':\n")

    if (direction == "callers" || direction == "both") {
        // Callers are looked up by name alone, so every symbol sharing the name contributes.
        val callers = repository.getCallersForSymbolName(symbol)
        sb.appendLine("Callers (${callers.size}):")
        if (callers.isEmpty()) {
            sb.appendLine("  (none found)")
        } else {
            for (caller in callers) {
                sb.appendLine("  <- ${caller.symbolName} (${caller.relativePath}:${caller.lineNumber})")
                if (!caller.signature.isNullOrEmpty()) {
                    sb.appendLine("     ${caller.signature}")
                }
            }
        }
        sb.appendLine()
    }

    if (direction == "callees" || direction == "both") {
        // Callees need a symbol id, found in three steps. First take the exact-name search hit, or
        // the first hit. Then get its file id by path. Then take the first symbol of that name in
        // the file.
        val matches = repository.searchSymbols(symbol)
        val symbolRecord = matches.firstOrNull { it.name == symbol } ?: matches.firstOrNull()
        if (symbolRecord == null) {
            sb.appendLine("Callees: (symbol not found for callee lookup)")
        } else {
            // Resolve the full symbol record so we get the correct id
            val fileId = repository.fetchFileByPath(symbolRecord.fullPath)?.id
            // If the file or the in-file symbol cannot be found, no Callees section is written at
            // all.
            if (fileId != null) {
                val symbols = repository.symbolsForFile(fileId)
                val matchingSymbol = symbols.firstOrNull { it.name == symbol }
                if (matchingSymbol != null) {
                    val callees = repository.getCalleesForSymbol(matchingSymbol.id)
                    sb.appendLine("Callees (${callees.size}):")
                    if (callees.isEmpty()) {
                        sb.appendLine("  (none found)")
                    } else {
                        for (callee in callees) {
                            sb.appendLine("  -> ${callee.symbolName} (line ${callee.lineNumber})")
                        }
                    }
                }
            }
        }
    }

    return textResult(sb.toString())
}

internal suspend fun ToolDispatcherImpl.handleAnalyzeInheritance(args: JsonObject?): ToolCallResult {
    val symbol = args?.stringOrNull("symbol").orEmpty()
    if (symbol.isEmpty()) return errorResult("Error: 'symbol' required")
    if (!IDENTIFIER_REGEX.matches(symbol)) {
        return errorResult("Error: 'symbol' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${symbol.take(32)}')")
    }
    // Only "parents", "children" and "both" select sections. Any other value returns just the
    // heading.
    val direction = args?.stringOrNull("direction") ?: "both"

    val sb = StringBuilder()
    sb.appendLine("Type hierarchy for '$symbol':\n")

    if (direction == "parents" || direction == "both") {
        // Parents and children are both queried by type name, so same-named types in different
        // files are merged.
        val parents = repository.getParentsOfType(symbol)
        sb.appendLine("Parents/Supertypes (${parents.size}):")
        if (parents.isEmpty()) {
            sb.appendLine("  (none found)")
        } else {
            for (parent in parents) {
                sb.appendLine("  ${parent.relationKind} ${parent.parentName}")
            }
        }
        sb.appendLine()
    }

    if (direction == "children" || direction == "both") {
        val children = repository.getChildrenOfType(symbol)
        sb.appendLine("Children/Subtypes (${children.size}):")
        if (children.isEmpty()) {
            sb.appendLine("  (none found)")
        } else {
            for (child in children) {
                // A missing child line number prints as 0, matching the convention in
                // handleSearchSymbols.
                sb.appendLine("  ${child.relationKind} ${child.childKind} ${child.childName} (${child.relativePath}:${child.lineNumber ?: 0})")
                if (!child.signature.isNullOrEmpty()) {
                    sb.appendLine("    ${child.signature}")
                }
            }
        }
    }

    return textResult(sb.toString())
}
