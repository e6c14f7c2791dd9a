/*
 * These extension handlers on ToolDispatcherImpl answer dependency questions by querying the
 * repository and returning plain-text results built with buildString. Each handler reads string
 * arguments from the JSON object and resolves a path to an IndexedFile with fetchFileByPath. It
 * then lists import records with getImportsForFile or does a reverse lookup with getImportedBy.
 * handleAnalyzeDependencies can fall back to a wildcard path match before passing the file to
 * handleAnalyzeDependenciesForFile. handleGetDependencyGraph either reports one file's dependency
 * edges or walks a directory's files with capped output.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.model.IndexedFile
import kotlinx.serialization.json.JsonObject

// =========================================================================
// Dependency analysis
// =========================================================================

internal suspend fun ToolDispatcherImpl.handleGetImports(args: JsonObject?): ToolCallResult {
    val file = args?.stringOrNull("file")
    if (file.isNullOrEmpty()) return errorResult("Error: 'file' required")
    // Only the exact value "imported_by" takes the reverse branch; any other direction, including
    // a misspelt one, lists the file's own imports.
    val direction = args.stringOrNull("direction") ?: "imports"

    if (direction == "imported_by") {
        // The raw argument is passed both as the full path and as the relative path, so either
        // form can match.
        val importers = repository.getImportedBy(file, file)
        if (importers.isEmpty()) return textResult("No files found that import '$file'")
        return textResult(buildString {
            appendLine("Files that import '$file':")
            appendLine()
            for (importer in importers) appendLine("  $importer")
        })
    }

    // Look the file up in the index first, so that "file not in index" and
    // "indexed but no imports recorded" are reported as different situations.
    val indexed = repository.fetchFileByPath(file)
        ?: return textResult("'$file' is not in the index, so its imports were not examined.")
    val imports = repository.getImportsForFile(indexed.id)
    if (imports.isEmpty()) return textResult("'$file' is indexed and has no recorded imports.")
    return textResult(buildString {
        appendLine("Imports in '$file':")
        appendLine()
        for (imp in imports) {
            append("  ${imp.importedName}")
            if (imp.kind != null) append(" (${imp.kind})")
            appendLine()
        }
    })
}

internal suspend fun ToolDispatcherImpl.handleAnalyzeDependencies(args: JsonObject?): ToolCallResult {
    val filePath = args?.stringOrNull("file")
    if (filePath.isNullOrEmpty()) return errorResult("Error: 'file' required")
    // With an unrecognised direction neither section below runs, and the result holds only the
    // header lines.
    val direction = args.stringOrNull("direction") ?: "both"

    // Resolve the file
    val file = repository.fetchFileByPath(filePath)

    if (file != null) {
        return handleAnalyzeDependenciesForFile(file, direction)
    }

    // Try a wildcard match on the path; accept it only if it is unique
    val matches = repository.listFiles(pattern = "*$filePath*")
    // Exactly one match is accepted; zero or several matches both report not found, so "Repo.kt"
    // matching "a/Repo.kt" and "b/Repo.kt" is an error.
    return when (matches.size) {
        1 -> {
            // Entries from listFiles are fetched again by fullPath to get the IndexedFile, whose
            // id the import lookup needs.
            val resolved = repository.fetchFileByPath(matches.first().fullPath)!!
            handleAnalyzeDependenciesForFile(resolved, direction)
        }
        else -> errorResult("File not found: $filePath")
    }
}

internal suspend fun ToolDispatcherImpl.handleAnalyzeDependenciesForFile(
    file: IndexedFile,
    direction: String,
): ToolCallResult {
    val output = buildString {
        appendLine("Dependency analysis for '${file.relativePath}':")
        appendLine()

        if (direction == "imports" || direction == "both") {
            val imports = repository.getImportsForFile(file.id)
            appendLine("Imports (${imports.size}):")
            if (imports.isEmpty()) {
                appendLine("  (none)")
            } else {
                for (imp in imports) {
                    append("  ${imp.importedName}")
                    if (imp.kind != null) append(" (${imp.kind})")
                    appendLine()
                }
            }
            appendLine()
        }

        if (direction == "imported_by" || direction == "both") {
            // Both path forms are given so importers recorded under either the full or the
            // relative path are found.
            val importedBy = repository.getImportedBy(file.fullPath, file.relativePath)
            appendLine("Imported by (${importedBy.size}):")
            if (importedBy.isEmpty()) {
                appendLine("  (none found)")
            } else {
                for (path in importedBy) {
                    appendLine("  $path")
                }
            }
        }
    }
    return textResult(output)
}

internal suspend fun ToolDispatcherImpl.handleGetDependencyGraph(args: JsonObject?): ToolCallResult {
    val scope = args?.stringOrNull("directory")
    val filePath = args?.stringOrNull("file")

    // Single file focus
    if (!filePath.isNullOrEmpty()) {
        val file = repository.fetchFileByPath(filePath)
            ?: return errorResult("File not found: $filePath")
        // These return indexed files, so the output shows resolved relative paths rather than raw
        // import names.
        val dependsOn = repository.getDependenciesForFile(file.id)
        val dependedBy = repository.getDependentsOfFile(file.id)

        val output = buildString {
            appendLine("Dependency graph for '${file.relativePath}':")
            appendLine()
            appendLine("Depends on (${dependsOn.size}):")
            for (f in dependsOn) appendLine("  -> ${f.relativePath}")
            appendLine()
            appendLine("Depended on by (${dependedBy.size}):")
            for (f in dependedBy) appendLine("  <- ${f.relativePath}")
        }
        return textResult(output)
    }

    // Directory scope
    val directoryId: Long?
    when (val resolution = resolveDirectory(scope)) {
        is DirectoryResolution.NotRequested ->
            return textResult("Specify a directory or file to analyze dependencies.")
        is DirectoryResolution.Resolved -> directoryId = resolution.directoryId
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
    }

    // directoryId is always assigned here, because every other resolution case has already
    // returned.
    val files = repository.listFiles(directoryId)
    val output = buildString {
        appendLine("Dependency graph for directory:")
        appendLine()
        // Only the first 50 listed files are examined; files that can't be fetched or that have no
        // imports produce no lines.
        for (summary in files.take(50)) {
            val file = repository.fetchFileByPath(summary.fullPath) ?: continue
            val imports = repository.getImportsForFile(file.id)
            if (imports.isNotEmpty()) {
                appendLine("${summary.relativePath}:")
                // At most 10 imports are shown per file, so a file with 14 imports prints 10 lines
                // and then "... and 4 more".
                for (imp in imports.take(10)) {
                    appendLine("  -> ${imp.importedName}")
                }
                if (imports.size > 10) {
                    appendLine("  ... and ${imports.size - 10} more")
                }
            }
        }
    }
    return textResult(output)
}
