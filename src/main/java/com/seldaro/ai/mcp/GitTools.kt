/*
 * Implements the git blame and git history tool calls on ToolDispatcherImpl and turns JSON
 * arguments into plain-text tables. Each handler first needs gitAnalyzer. It then resolves the
 * target directory through resolveDirectoryPath, which matches the optional 'directory' argument
 * against the repository's indexed directories, and any outcome other than Resolved becomes an
 * error result. Only once the resolved path is confirmed as a git repository does a handler query
 * the analyzer. Empty analyzer data comes back as plain text rather than as an error.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.json.JsonObject

internal suspend fun ToolDispatcherImpl.handleGitBlame(args: JsonObject?): ToolCallResult {
    val analyzer = gitAnalyzer ?: return errorResult("Git analysis not available on this platform")

    // A null argument object and a missing 'file' key both produce the same error.
    if (args == null) {
        return errorResult("'file' required")
    }
    val filePath = args.stringOrNull("file")
        ?: return errorResult("'file' required")

    val requestedDir = args.stringOrNull("directory")
    // The directory is resolved before the git check, so an unknown or ambiguous directory is
    // reported as such rather than as "Not a git repository".
    val resolution = resolveDirectoryPath(requestedDir)
    val dirPath = when (resolution) {
        is DirectoryPathResolution.Resolved -> resolution.path
        is DirectoryPathResolution.NoneIndexed -> return errorResult("No directories are indexed yet.")
        is DirectoryPathResolution.Ambiguous -> return errorResult(
            "Multiple directories are indexed; specify 'directory'. Indexed directories: ${resolution.indexedNames.sorted().joinToString(", ")}.",
        )
        is DirectoryPathResolution.NotFound -> return errorResult(resolution.refusalText())
    }
    if (!analyzer.isGitRepo(dirPath)) return errorResult("Not a git repository: $dirPath")

    val blameLines = analyzer.blame(filePath, dirPath)
    if (blameLines.isEmpty()) return textResult("No blame data for '$filePath'")

    val sb = StringBuilder()
    sb.appendLine("Git blame for: $filePath")
    sb.appendLine("=".repeat(60))
    blameLines.forEach { line ->
        val num = line.lineNumber.toString().padStart(4)
        val hash = line.commitHash
        // take(20) followed by padEnd(20) fixes the author column at exactly 20 characters, so a
        // 25-character name loses its last five.
        val author = line.author.take(20).padEnd(20)
        sb.appendLine("$num | $hash | $author | ${line.content}")
    }

    return textResult(sb.toString())
}

internal suspend fun ToolDispatcherImpl.handleGitHistory(args: JsonObject?): ToolCallResult {
    val analyzer = gitAnalyzer ?: return errorResult("Git analysis not available on this platform")

    val filePath = args?.stringOrNull("file")
    val requestedDir = args?.stringOrNull("directory")
    // Any mode other than "contributors" or "hotspots", including a misspelled one, falls through
    // to the commit listing.
    val mode = args?.stringOrNull("mode") ?: "commits"
    // The limit defaults to 20 and is passed to the hotspot and history queries, but not to
    // contributors, which prints every entry the analyzer returns.
    val limit = args?.intOrNull("limit") ?: 20

    val resolution = resolveDirectoryPath(requestedDir)
    val dirPath = when (resolution) {
        is DirectoryPathResolution.Resolved -> resolution.path
        is DirectoryPathResolution.NoneIndexed -> return errorResult("No directories are indexed yet.")
        is DirectoryPathResolution.Ambiguous -> return errorResult(
            "Multiple directories are indexed; specify 'directory'. Indexed directories: ${resolution.indexedNames.sorted().joinToString(", ")}.",
        )
        is DirectoryPathResolution.NotFound -> return errorResult(resolution.refusalText())
    }
    if (!analyzer.isGitRepo(dirPath)) return errorResult("Not a git repository: $dirPath")

    return when (mode) {
        "contributors" -> {
            val contributors = analyzer.contributors(dirPath)
            if (contributors.isEmpty()) return textResult("No contributor data found")
            val sb = StringBuilder("Contributors:\n")
            sb.appendLine("=".repeat(60))
            contributors.forEach { c ->
                sb.appendLine("  ${c.commitCount.toString().padStart(5)} commits  ${c.name} <${c.email}>")
            }
            textResult(sb.toString())
        }
        "hotspots" -> {
            val hotspots = analyzer.hotspots(dirPath, limit)
            if (hotspots.isEmpty()) return textResult("No hotspot data found")
            val sb = StringBuilder("File change hotspots (most frequently changed):\n")
            sb.appendLine("=".repeat(60))
            hotspots.forEach { h ->
                sb.appendLine("  ${h.changeCount.toString().padStart(5)} changes  ${h.filePath}")
            }
            textResult(sb.toString())
        }
        else -> {
            // When 'file' is given, the listing is that file's history; otherwise it is the whole
            // repository's log.
            val commits = if (filePath != null) {
                analyzer.fileHistory(filePath, dirPath, limit)
            } else {
                analyzer.repoHistory(dirPath, limit)
            }
            if (commits.isEmpty()) return textResult("No commit history found")
            val sb = StringBuilder()
            sb.appendLine("Git history for: ${filePath ?: "repository"} (${commits.size} commits)")
            sb.appendLine("=".repeat(60))
            commits.forEach { c ->
                val hash = c.hash.take(8)
                sb.appendLine("$hash | ${c.authorName} | ${c.message}")
            }
            textResult(sb.toString())
        }
    }
}

/**
 * Build the "not indexed" refusal text from the indexed-name list. The
 * message lists the indexed directories, or says that none are indexed.
 */
internal fun DirectoryPathResolution.NotFound.refusalText(): String = buildString {
    append("Directory '").append(requested).append("' is not indexed.")
    // For example, a request for "docs" with no directories indexed yields "Directory 'docs' is
    // not indexed. No directories are indexed yet."
    if (indexedNames.isEmpty()) {
        append(" No directories are indexed yet.")
    } else {
        append(" Indexed directories: ")
        append(indexedNames.sorted().joinToString(", "))
        append(".")
    }
}

/**
 * Resolve a user-supplied `directory` argument (a name or path) to the
 * path of an indexed directory. With no filter and exactly one
 * directory indexed, that directory is implied; with several (or none) the
 * caller must specify one — never a silent fallback. See [DirectoryPathResolution].
 */
internal suspend fun ToolDispatcherImpl.resolveDirectoryPath(directoryName: String?): DirectoryPathResolution {
    val dirs = repository.fetchAllDirectories()
    return if (directoryName != null) {
        // find returns the first directory, in fetch order, whose name equals the argument or
        // whose path contains it, ignoring case. So "src" can resolve to an earlier directory
        // whose path merely contains "src", even when a later one is named "src" exactly.
        val d = dirs.find {
            it.name.equals(directoryName, ignoreCase = true) ||
                it.path.contains(directoryName, ignoreCase = true)
        }
        if (d != null) DirectoryPathResolution.Resolved(d.path)
        else DirectoryPathResolution.NotFound(directoryName, dirs.map { it.name })
    } else {
        // With no filter, zero directories give NoneIndexed, one gives its path, and two or more
        // give Ambiguous with every name listed.
        when (dirs.size) {
            0 -> DirectoryPathResolution.NoneIndexed
            1 -> DirectoryPathResolution.Resolved(dirs.single().path)
            else -> DirectoryPathResolution.Ambiguous(dirs.map { it.name })
        }
    }
}
