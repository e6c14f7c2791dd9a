/*
 * Serves a code-indexing app's data as MCP resources that a client can list and read by URI.
 * `listResources` advertises fixed URIs plus four per indexed directory, and `readResource` routes
 * each URI to a reader that builds Markdown or hand-written JSON from `AppDataRepository` queries.
 * Several readers first check a small in-memory cache with per-entry expiry and store their
 * rendered text afterwards. A separate in-memory task list is changed through
 * `addTask`/`completeTask` and rendered by the session-tasks resource. Git status runs through an
 * optional `ProcessRunner`, and session context is rendered by a `ContextStoreRegistry` for the
 * key returned by `sessionKey`.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.ProcessRunner

/**
 * `processRunner` may be null, and then the git-status resource reports that git is unavailable
 * instead of running anything. `sessionKey` is called on every read of the session-context
 * resource, so it can return a different key between reads.
 */
class McpResourceProviderImpl(
    private val repository: AppDataRepository,
    private val processRunner: ProcessRunner? = null,
    private val contextStores: ContextStoreRegistry = ContextStoreRegistry.shared,
    private val sessionKey: () -> ContextStoreKey = { ContextStoreKey.Local },
) : McpResourceProvider {

    // Tasks live only in this instance's memory. Entries are replaced in place when completed and
    // are never removed, so the list only grows.
    private val sessionTasks = mutableListOf<SessionTask>()

    // Builds the id from the current epoch milliseconds and the list size before insertion. For
    // example, the third task added at time 5000 gets "task-5000-2". The list never shrinks, so
    // the size suffix differs on every call and ids stay unique within one instance.
    fun addTask(description: String): String {
        val taskId = "task-${kotlin.time.Clock.System.now().toEpochMilliseconds()}-${sessionTasks.size}"
        // The clock is read a second time here, so `createdAt` can be a millisecond later than the
        // timestamp embedded in the id.
        sessionTasks.add(SessionTask(taskId, description, "active", kotlin.time.Clock.System.now().toEpochMilliseconds()))
        return taskId
    }

    // An unknown id is silently ignored. Completing a task that is already completed keeps its
    // status and overwrites `completedAt` with the current time.
    fun completeTask(id: String) {
        val idx = sessionTasks.indexOfFirst { it.id == id }
        if (idx >= 0) {
            sessionTasks[idx] = sessionTasks[idx].copy(
                status = "completed",
                completedAt = kotlin.time.Clock.System.now().toEpochMilliseconds()
            )
        }
    }

    // Returns a copy, so callers cannot change the backing list and later adds do not show up in a
    // list they already hold.
    fun listTasks(): List<SessionTask> = sessionTasks.toList()

    // The map keeps insertion order, and both cache methods move an entry to the end when it is
    // touched. The first entry is therefore always the least recently used one, and that is the
    // one evicted.
    private val cache = LinkedHashMap<String, Pair<Long, String>>()   // uri → (expiryMs, cached text)

    /** Returns cached text for [key] if it has not expired; null otherwise. */
    internal fun getCached(key: String): String? {
        // A missing key returns null before the clock is read.
        val entry = cache[key] ?: return null
        val now   = kotlin.time.Clock.System.now().toEpochMilliseconds()
        // The entry is removed before the expiry check, so an expired entry is dropped here for
        // good, while a live one is put back at the end of the order.
        cache.remove(key) // re-insert so recently read entries are evicted last
        return if (now < entry.first) { cache[key] = entry; entry.second } else null
    }

    /** Stores [value] for [key] with an absolute expiry of now + [ttlMs] milliseconds. */
    internal fun putCache(key: String, value: String, ttlMs: Long = 30_000L) {
        // Removing first moves an overwritten key to the end, because re-putting an existing key
        // in a `LinkedHashMap` would keep its old position.
        cache.remove(key)
        cache[key] = (kotlin.time.Clock.System.now().toEpochMilliseconds() + ttlMs) to value
        // Caps the cache at 256 entries by dropping the oldest ones. Only the single entry just
        // added can push the size over the cap, so at most one eviction happens per call.
        while (cache.size > 256) cache.remove(cache.entries.iterator().next().key)
    }

    // Returns ten fixed resources followed by four per indexed directory. Two directories
    // therefore yield 18 entries. The directory query runs on every call and its results are not
    // cached.
    override suspend fun listResources(): List<McpResource> {
        val resources = mutableListOf<McpResource>()

        // Static top-level resources
        resources.add(McpResource(Uris.PROJECT_OVERVIEW, "Project Overview", "Summary of all indexed projects with file counts, languages, and symbols"))
        resources.add(McpResource(Uris.PROJECT_FILES, "Project Files", "Complete listing of all indexed files with paths, languages, and symbol counts"))
        resources.add(McpResource(Uris.PROJECT_SYMBOLS, "Symbol Index", "Index of all top-level symbols (classes, functions, interfaces) across the codebase"))
        resources.add(McpResource(Uris.SESSION_CONTEXT, "Session Context", "Current context store entries for the active session, including decisions, findings, and notes", "text/markdown"))

        // Feature resources
        resources.add(McpResource(Uris.PROJECT_STATS, "Project Stats", "Aggregate statistics: total files, lines, top languages, symbol count, and last indexed timestamp", "application/json"))
        resources.add(McpResource(Uris.PROJECT_ARCHITECTURE, "Architecture Overview", "Top-level packages/modules, key dependency relationships, and main entry points", "text/markdown"))
        resources.add(McpResource(Uris.PROJECT_GIT_STATUS, "Git Status", "Current git working-tree status (--porcelain) and last 10 commits (--oneline)"))
        resources.add(McpResource(Uris.PROJECT_DEPENDENCIES, "Project Dependencies", "Parsed dependency declarations from build files (gradle, package.json, Cargo.toml, etc.)", "application/json"))
        resources.add(McpResource(Uris.SESSION_TASKS, "Current Session Tasks", "Active tasks and their status for the current session", "application/json"))
        resources.add(McpResource(Uris.PROJECT_OUTLINE, "Project Code Outline", "High-level structural outline of the project: packages, key classes, and their public APIs", "text/markdown"))

        // Per-project dynamic resources
        val dirs = repository.fetchAllDirectories()
        // Each directory's id is put into its URIs through the `Uris` builders, and its display
        // name is used in the titles.
        for (dir in dirs) {
            resources.add(McpResource(Uris.projectOverview(dir.id), "${dir.name} Overview", "Overview of ${dir.name} project"))
            resources.add(McpResource(Uris.projectStructure(dir.id), "${dir.name} Structure", "File structure and symbol outline of ${dir.name}"))
            resources.add(McpResource(Uris.projectMetrics(dir.id), "${dir.name} Metrics", "Code metrics for ${dir.name}", "text/markdown"))
            resources.add(McpResource(Uris.projectDependencies(dir.id), "${dir.name} Dependencies", "Dependency graph for ${dir.name}"))
        }
        return resources
    }

    // Exact matches against the global URIs are tried first, and the overview also answers to its
    // legacy alias. Only URIs that fall through the `when` are tested against the per-project
    // patterns. Any URI that matches nothing, or whose project id cannot be parsed, yields null.
    override suspend fun readResource(uri: String): ResourceContent? {
        // Global resources
        when (uri) {
            // Passes the requested URI through, so a read of the legacy alias comes back labelled
            // with the alias and not with the primary URI.
            Uris.PROJECT_OVERVIEW, Uris.LEGACY_OVERVIEW -> return readOverview(uri)
            Uris.PROJECT_FILES -> return readProjectFiles()
            Uris.PROJECT_SYMBOLS -> return readProjectSymbols()
            Uris.SESSION_CONTEXT -> return readSessionContext()
            Uris.PROJECT_STATS -> return readProjectStats()
            Uris.PROJECT_ARCHITECTURE -> return readArchitectureOverview()
            Uris.PROJECT_GIT_STATUS -> return readGitStatus()
            Uris.PROJECT_DEPENDENCIES -> return readProjectDependenciesGlobal()
            Uris.SESSION_TASKS -> return readSessionTasks()
            Uris.PROJECT_OUTLINE -> return readProjectOutline()
        }
        // Per-project resources
        if (PROJECT_OVERVIEW_URI_REGEX.matches(uri)) {
            // The pattern already requires digits, so `withDirectoryId` returns null only when the
            // digits overflow a `Long`.
            return withDirectoryId(uri) { dirId -> readProjectOverview(uri, dirId) }
        }
        if (PROJECT_STRUCTURE_URI_REGEX.matches(uri)) {
            return withDirectoryId(uri) { dirId -> readProjectStructure(uri, dirId) }
        }
        if (PROJECT_METRICS_URI_REGEX.matches(uri)) {
            return withDirectoryId(uri) { dirId -> readProjectMetrics(uri, dirId) }
        }
        if (PROJECT_DEPENDENCIES_URI_REGEX.matches(uri)) {
            val dirId = uri.substringAfter("project/").substringBefore("/").toLongOrNull() ?: return null
            return readProjectDependencies(uri, dirId)
        }
        return null
    }

    // Pulls the path segment after "project/" and gives it to `read` as a `Long`. The function is
    // inline, so the suspend readers can be called inside the lambda. A segment that does not
    // parse returns null without calling `read`.
    private suspend inline fun withDirectoryId(uri: String, read: (Long) -> ResourceContent?): ResourceContent? {
        val dirId = uri.substringAfter("project/").substringBefore("/").toLongOrNull() ?: return null
        return read(dirId)
    }

    // Lists the four per-project URI shapes with a `{projectId}` placeholder, in the same order in
    // which `listResources` lists the concrete per-directory URIs.
    override suspend fun listResourceTemplates(): List<McpResourceTemplate> {
        return listOf(
            McpResourceTemplate("seldaro://project/{projectId}/overview", "Project Overview", "Overview of a specific indexed project"),
            McpResourceTemplate("seldaro://project/{projectId}/structure", "Project Structure", "File structure and symbol outline of a project"),
            McpResourceTemplate("seldaro://project/{projectId}/metrics", "Project Metrics", "Code metrics for a project"),
            McpResourceTemplate("seldaro://project/{projectId}/dependencies", "Project Dependencies", "Dependency graph for a project")
        )
    }

    // ── static project resources ──────────────────────────────────────────────────

    private suspend fun readProjectFiles(): ResourceContent {
        // A cache hit skips all repository queries. Otherwise the listing is rebuilt and cached
        // with the default 30-second expiry.
        getCached(Uris.PROJECT_FILES)?.let { return ResourceContent(Uris.PROJECT_FILES, text = it) }
        val dirs = repository.fetchAllDirectories()
        val sb = StringBuilder()
        sb.appendLine("# Indexed Files")
        sb.appendLine()
        if (dirs.isEmpty()) {
            sb.appendLine("_No indexed projects. Add a directory in the Seldaro AI app to populate this._")
        } else {
            // One budget of `MAX_FILES_LISTED` is shared across all directories. Each `listFiles`
            // call asks for at most what is left, so the total never exceeds the cap. For example,
            // if the first directory returns 1500 files, the second can return at most 500, and a
            // third directory is not queried at all.
            var remaining = MAX_FILES_LISTED
            for (dir in dirs) {
                if (remaining <= 0) break
                val files = repository.listFiles(dir.id, limit = remaining)
                remaining -= files.size
                sb.appendLine("## ${dir.name} (${dir.path})")
                sb.appendLine()
                // Sorting by relative path happens after the limit is applied, so which files
                // survive truncation depends on the order the repository returns them in.
                for (file in files.sortedBy { it.relativePath }) {
                    val lang = file.language ?: "unknown"
                    sb.appendLine("- `${file.relativePath}$lang, ${file.symbolCount} symbols, ${file.importCount} imports")
                }
                sb.appendLine()
            }
            // The note is added whenever the budget is used up. Directories skipped by the `break`
            // above are then absent from the output.
            if (remaining <= 0) sb.appendLine("_Listing truncated at $MAX_FILES_LISTED files. Use `list_files` for a filtered view._")
        }
        val result = sb.toString()
        putCache(Uris.PROJECT_FILES, result)
        return ResourceContent(Uris.PROJECT_FILES, text = result)
    }

    private suspend fun readProjectSymbols(): ResourceContent {
        // Uses the same shared-budget scheme as the file listing, capped at `MAX_SYMBOLS_LISTED`,
        // and caches the result for two minutes instead of the default 30 seconds.
        getCached(Uris.PROJECT_SYMBOLS)?.let { return ResourceContent(Uris.PROJECT_SYMBOLS, text = it) }
        val dirs = repository.fetchAllDirectories()
        val sb = StringBuilder()
        sb.appendLine("# Symbol Index")
        sb.appendLine()
        if (dirs.isEmpty()) {
            sb.appendLine("_No indexed projects. Add a directory in the Seldaro AI app to populate this._")
        } else {
            var remaining = MAX_SYMBOLS_LISTED
            for (dir in dirs) {
                if (remaining <= 0) break
                val symbols = repository.searchSymbols("", limit = remaining, directoryId = dir.id)
                remaining -= symbols.size
                // A directory without symbols uses none of the budget and gets no heading.
                if (symbols.isEmpty()) continue
                sb.appendLine("## ${dir.name}")
                sb.appendLine()
                val byKind = symbols.groupBy { it.kind }
                // Kinds are sorted alphabetically, and symbols within each kind are sorted by
                // name. A symbol without a line number is shown with only its path.
                for ((kind, items) in byKind.entries.sortedBy { it.key }) {
                    sb.appendLine("### $kind (${items.size})")
                    for (sym in items.sortedBy { it.name }) {
                        val loc = sym.lineNumber?.let { ":$it" } ?: ""
                        sb.appendLine("- `${sym.name}${sym.relativePath}$loc")
                    }
                    sb.appendLine()
                }
            }
            if (remaining <= 0) sb.appendLine("_Listing truncated at $MAX_SYMBOLS_LISTED symbols. Use `search_symbols` for a filtered view._")
        }
        val result = sb.toString()
        putCache(Uris.PROJECT_SYMBOLS, result, ttlMs = 120_000L)
        return ResourceContent(Uris.PROJECT_SYMBOLS, text = result)
    }

    // Not cached. The text is rendered again on every read for whatever key `sessionKey` returns
    // at that moment.
    private fun readSessionContext(): ResourceContent {
        val text = contextStores.renderSessionContext(sessionKey())
        return ResourceContent(Uris.SESSION_CONTEXT, mimeType = "text/markdown", text = text)
    }

    // ── global resources ──────────────────────────────────────────────────────────

    private suspend fun readOverview(uri: String = Uris.PROJECT_OVERVIEW): ResourceContent {
        // Not cached. It uses a single aggregate repository call, and each directory's languages
        // are listed by descending file count.
        val overview = repository.getProjectOverview()
        val sb = buildString {
            appendLine("# Project Overview")
            appendLine()
            appendLine("Total Files: ${overview.totalFiles}")
            appendLine("Total Symbols: ${overview.totalSymbols}")
            appendLine()
            for (dir in overview.directories) {
                appendLine("## ${dir.name}")
                appendLine("Path: ${dir.path}")
                appendLine("Files: ${dir.fileCount}")
                appendLine("Symbols: ${dir.symbolCount}")
                if (dir.languageCounts.isNotEmpty()) {
                    appendLine("Languages: ${dir.languageCounts.entries.sortedByDescending { it.value }.joinToString(", ") { "${it.key}: ${it.value}" }}")
                }
                appendLine()
            }
        }
        return ResourceContent(uri, text = sb)
    }

    // ── feature resources ─────────────────────────────────────────────────────────

    private suspend fun readProjectStats(): ResourceContent {
        // A cached copy is returned with the same JSON MIME type that a freshly built one has.
        getCached(Uris.PROJECT_STATS)?.let {
            return ResourceContent(Uris.PROJECT_STATS, mimeType = "application/json", text = it)
        }
        val totalFiles   = repository.totalFileCount()
        val totalSymbols = repository.totalSymbolCount()
        val summary      = repository.getMetricsSummary(null)
        val totalLines   = summary.totalLines

        val dirs = repository.fetchAllDirectories()
        // Sums per-language file counts across all directories. For example, Kotlin with 10 files
        // in one directory and 5 in another becomes 15 before the top five languages are chosen.
        val aggLangs = mutableMapOf<String, Long>()
        for (dir in dirs) {
            val langCounts = repository.languageCountsForDirectory(dir.id)
            for ((lang, count) in langCounts) aggLangs[lang] = (aggLangs[lang] ?: 0L) + count
        }
        val topLangs = aggLangs.entries.sortedByDescending { it.value }.take(5)
        // The most recent index time across directories, in epoch milliseconds. Directories never
        // indexed are skipped, and the value is null if no directory has been indexed.
        val lastIndexed = dirs.mapNotNull { it.lastIndexed?.toEpochMilliseconds() }.maxOrNull()

        // The JSON is written by hand. The languages array always ends with "],", because the
        // `lastIndexedMs` key always follows it. The comma logic inside the array leaves the comma
        // off the last element.
        val sb = buildString {
            appendLine("{")
            appendLine("  \"totalFiles\": $totalFiles,")
            appendLine("  \"totalLines\": $totalLines,")
            appendLine("  \"totalSymbols\": $totalSymbols,")
            append("  \"topLanguages\": [")
            if (topLangs.isEmpty()) {
                appendLine("],")
            } else {
                appendLine()
                topLangs.forEachIndexed { i, e ->
                    val comma = if (i < topLangs.lastIndex) "," else ""
                    appendLine("    { \"language\": \"${e.key}\", \"fileCount\": ${e.value} }$comma")
                }
                appendLine("  ],")
            }
            if (lastIndexed != null) appendLine("  \"lastIndexedMs\": $lastIndexed")
            else appendLine("  \"lastIndexedMs\": null")
            append("}")
        }
        val result = sb
        putCache(Uris.PROJECT_STATS, result)
        return ResourceContent(Uris.PROJECT_STATS, mimeType = "application/json", text = result)
    }

    private suspend fun readArchitectureOverview(): ResourceContent {
        // The overview is built from three sections, in this order: modules with their primary
        // language, dependencies across modules, and likely entry points. The finished text is
        // cached for 30 seconds.
        getCached(Uris.PROJECT_ARCHITECTURE)?.let {
            return ResourceContent(Uris.PROJECT_ARCHITECTURE, mimeType = "text/markdown", text = it)
        }
        val dirs = repository.fetchAllDirectories()

        val sb = StringBuilder()
        sb.appendLine("# Architecture Overview")
        sb.appendLine()

        // Top-level directories as packages/modules
        sb.appendLine("## Top-Level Packages / Modules")
        sb.appendLine()
        if (dirs.isEmpty()) {
            sb.appendLine("_No indexed projects found._")
            sb.appendLine()
        } else {
            for (dir in dirs) {
                val langCounts = repository.languageCountsForDirectory(dir.id)
                // The primary language is the one with the most files. A directory with no
                // language counts shows "unknown".
                val primaryLang = langCounts.entries.maxByOrNull { it.value }?.key ?: "unknown"
                sb.appendLine("- **${dir.name}** (`${dir.path}`)")
                sb.appendLine("  - Files: ${dir.fileCount}  |  Primary language: $primaryLang")
            }
            sb.appendLine()
        }

        // Key dependency relationships using dependents_of from repository
        sb.appendLine("## Key Dependencies Between Packages")
        sb.appendLine()
        // Cross-module analysis is skipped when there are fewer than two directories, because with
        // one directory there is nothing for a dependent to sit outside of.
        if (dirs.size < 2) {
            sb.appendLine("_Dependency cross-analysis requires at least two indexed projects._")
            sb.appendLine()
        } else {
            val depLines = mutableListOf<String>()
            for (dir in dirs) {
                val files = repository.fetchFilesByDirectoryId(dir.id)
                // To bound the number of queries, only the first 200 files of each directory are
                // checked. For each of those files, only its first 20 dependents are considered.
                for (file in files.take(200)) {
                    val dependents = repository.getDependentsOfFile(file.id)
                    // Keeps the dependents whose file path does not start with the current
                    // directory's path, which means they live outside this module.
                    val crossDirDependents = dependents.take(20).filter { dep ->
                        dirs.none { d -> d.id == dir.id && dep.filePath.startsWith(d.path) }
                    }
                    if (crossDirDependents.isNotEmpty()) {
                        depLines.add("- `${file.relativePath}${dir.name}**) is used by ${crossDirDependents.size} file(s) in other modules")
                    }
                }
            }
            if (depLines.isEmpty()) {
                sb.appendLine("_No cross-module dependencies detected._")
            } else {
                // At most 20 dependency lines are printed, even if more were collected.
                depLines.take(20).forEach { sb.appendLine(it) }
            }
            sb.appendLine()
        }

        // Main entry points: `main` functions and files whose path contains a typical entry-point name
        sb.appendLine("## Main Entry Points")
        sb.appendLine()
        // Paths are matched by case-sensitive substring, so "Main" also matches "MainActivity.kt",
        // and "main" also matches a path such as "src/domain/X.kt".
        val entryFileNames = listOf("main", "Main", "App", "Application", "AppDelegate", "MainActivity")
        var foundEntry = false
        for (dir in dirs) {
            val symbols = repository.searchSymbols("main", "function", dir.id, 10)
            // Only the first 500 files of each directory are tested against the entry-point names.
            val mainFiles = repository.listFiles(dir.id, null, null, 500)
                .filter { f -> entryFileNames.any { name -> f.relativePath.contains(name) } }
            val entries = symbols.map {
                "  - `${it.relativePath}:${it.lineNumber ?: "?"}${it.name}`"
            }.toMutableList()
            // Files already covered by a symbol line are not listed again
            for (f in mainFiles) {
                // A file is skipped if any symbol line already contains its path, so a file that
                // holds a matching symbol is listed once.
                if (entries.none { it.contains(f.relativePath) }) entries.add("  - `${f.relativePath}`")
            }
            if (entries.isNotEmpty()) {
                foundEntry = true
                sb.appendLine("**${dir.name}**")
                entries.forEach { sb.appendLine(it) }
                sb.appendLine()
            }
        }
        // The fallback message appears only when no directory produced any symbol line or file
        // line.
        if (!foundEntry) {
            sb.appendLine("_No entry points detected._")
            sb.appendLine()
        }

        val result = sb.toString()
        putCache(Uris.PROJECT_ARCHITECTURE, result)
        return ResourceContent(Uris.PROJECT_ARCHITECTURE, mimeType = "text/markdown", text = result)
    }

    private suspend fun readGitStatus(): ResourceContent {
        // The property is copied into a local value so that the null check smart-casts it for the
        // calls below.
        val runner = processRunner
        if (runner == null || !runner.isSupported()) {
            return ResourceContent(
                Uris.PROJECT_GIT_STATUS,
                text = "[git-status] Git process execution is not available on this platform."
            )
        }

        // Use the first indexed directory as the working directory, or "." as fallback
        val dirs = repository.fetchAllDirectories()
        // Git runs in the first indexed directory only. With no indexed directories it runs in
        // ".", which is relative to the process's current directory. This resource is never
        // cached, so every read starts two processes.
        val workingDir = dirs.firstOrNull()?.path ?: "."

        val statusResult = runner.execute(listOf("", "status", "--porcelain"), workingDir)
        val logResult    = runner.execute(listOf("", "log", "--oneline", "-10"), workingDir)

        val sb = StringBuilder()
        sb.appendLine("## git status --porcelain")
        sb.appendLine()
        // A failed command shows its trimmed stderr, or its exit code if stderr is blank, instead
        // of its output. The log section below is still rendered.
        if (statusResult.exitCode != 0) {
            val err = statusResult.stderr.trim()
            sb.appendLine("(error: ${if (err.isNotEmpty()) err else "exit code ${statusResult.exitCode}"})")
        } else {
            val output = statusResult.stdout.trim()
            // Empty output from a successful status means nothing is modified, and it is shown as
            // a clean working tree.
            if (output.isEmpty()) sb.appendLine("(working tree clean)")
            else sb.appendLine(output)
        }

        sb.appendLine()
        sb.appendLine("## git log --oneline -10")
        sb.appendLine()
        if (logResult.exitCode != 0) {
            val err = logResult.stderr.trim()
            sb.appendLine("(error: ${if (err.isNotEmpty()) err else "exit code ${logResult.exitCode}"})")
        } else {
            val output = logResult.stdout.trim()
            if (output.isEmpty()) sb.appendLine("(no commits)")
            else sb.appendLine(output)
        }

        return ResourceContent(Uris.PROJECT_GIT_STATUS, text = sb.toString())
    }

    private suspend fun readProjectDependenciesGlobal(): ResourceContent {
        // Scans build files from two sources, parses each by its file name, and emits JSON. The
        // result is cached for 60 seconds.
        getCached(Uris.PROJECT_DEPENDENCIES)?.let {
            return ResourceContent(Uris.PROJECT_DEPENDENCIES, mimeType = "application/json", text = it)
        }

        // Build files to search for by filename
        val buildFileNames = setOf(
            "build.gradle.kts", "build.gradle", "package.json",
            "Cargo.toml", "requirements.txt", "go.mod"
        )

        // A local class holding one build file's relative path, its type label and its dependency
        // lines.
        data class BuildFileEntry(val path: String, val type: String, val dependencies: List<String>)
        val results = mutableListOf<BuildFileEntry>()

        // Also use search_text as a fallback / supplementary scanner
        val searchHits = repository.searchText("dependencies", limit = 100)
        // Pairs are kept in a set, so a file found both by the text search and by the directory
        // scan is parsed only once.
        val relevantPaths = mutableSetOf<Pair<String, String>>() // fullPath to relativePath
        for (hit in searchHits) {
            val relPath = hit.relativePath
            // This uses `endsWith` on the whole relative path, so a hit such as "foo-package.json"
            // is collected here. It is later skipped by the exact-name `when` below.
            if (buildFileNames.any { name -> relPath.endsWith(name) }) {
                relevantPaths.add(hit.fullPath to relPath)
            }
        }

        // Fall back: find build files by name directly from the indexed files
        for (dir in repository.fetchAllDirectories()) {
            val files = repository.fetchFilesByDirectoryId(dir.id)
            for (file in files) {
                val fileName = file.relativePath.substringAfterLast('/')
                if (fileName in buildFileNames) {
                    relevantPaths.add(file.fullPath to file.relativePath)
                }
            }
        }

        for ((fullPath, relPath) in relevantPaths) {
            // Files that are no longer found by path, or that have no stored content, are skipped.
            val file = repository.fetchFileByPath(fullPath) ?: continue
            val content = file.content ?: continue
            val fileName = relPath.substringAfterLast('/')

            // The `else -> continue` branch skips to the next file, so only exact known file names
            // reach the results.
            val (type, deps) = when (fileName) {
                "build.gradle.kts", "build.gradle" -> {
                    // Keeps whole trimmed lines that begin with one of six Gradle configuration
                    // calls. Declarations written another way, such as over several lines or in a
                    // form that does not start the line, are not captured.
                    val depLines = content.lines()
                        .map { it.trim() }
                        .filter { line ->
                            line.startsWith("implementation(") ||
                            line.startsWith("api(") ||
                            line.startsWith("testImplementation(") ||
                            line.startsWith("kapt(") ||
                            line.startsWith("runtimeOnly(") ||
                            line.startsWith("compileOnly(")
                        }
                    "gradle" to depLines
                }
                "package.json" -> {
                    val deps = mutableListOf<String>()
                    var inDeps = false
                    for (line in content.lines()) {
                        val trimmed = line.trim()
                        // Scanning turns on at the first line that mentions either dependency key
                        // and stays on until a line that is exactly "}".
                        if (trimmed.contains("\"dependencies\"") || trimmed.contains("\"devDependencies\"")) {
                            inDeps = true
                        }
                        if (inDeps) {
                            val match = Regex("").find(trimmed)
                            if (match != null) deps.add("${match.groupValues[1]}: ${match.groupValues[2]}")
                            if (trimmed == "}") inDeps = false
                        }
                    }
                    "package.json" to deps
                }
                "Cargo.toml" -> {
                    val deps = mutableListOf<String>()
                    var inDeps = false
                    for (line in content.lines()) {
                        val trimmed = line.trim()
                        when {
                            // A dependency header starts collecting. Any other bracketed header
                            // stops it. Inside a section, blank lines and lines starting with "#"
                            // are ignored. For example, `serde = "1"` under `[dependencies]` is
                            // kept as it stands.
                            trimmed == "[dependencies]" || trimmed == "[dev-dependencies]" || trimmed == "[build-dependencies]" -> inDeps = true
                            trimmed.startsWith("[") -> inDeps = false
                            inDeps && trimmed.isNotEmpty() && !trimmed.startsWith("#") -> deps.add(trimmed)
                        }
                    }
                    "cargo" to deps
                }
                "requirements.txt" -> {
                    // Every non-blank line that is not a "#" comment is kept as it stands, version
                    // specifiers included.
                    val deps = content.lines()
                        .map { it.trim() }
                        .filter { it.isNotEmpty() && !it.startsWith("#") }
                    "" to deps
                }
                "go.mod" -> {
                    val deps = mutableListOf<String>()
                    var inRequire = false
                    for (line in content.lines()) {
                        val trimmed = line.trim()
                        // Branch order matters. Lines inside a `require (` block are collected
                        // until a line that is exactly ")". A single-line form such as "require
                        // foo v1.0.0" is stored as "foo v1.0.0".
                        when {
                            trimmed.startsWith("require (") -> inRequire = true
                            inRequire && trimmed == ")" -> inRequire = false
                            inRequire && trimmed.isNotEmpty() -> deps.add(trimmed)
                            trimmed.startsWith("require ") && !trimmed.contains("(") -> deps.add(trimmed.removePrefix("require ").trim())
                        }
                    }
                    "gomod" to deps
                }
                else -> continue
            }
            // A build file in which nothing was recognised is left out of the JSON.
            if (deps.isNotEmpty()) {
                results.add(BuildFileEntry(relPath, type, deps))
            }
        }

        // Paths, types and dependency strings are escaped through `jsonQuote`. The comma logic at
        // both levels leaves the comma off each array's last element.
        val sb = buildString {
            appendLine("{")
            append("  \"buildFiles\": [")
            if (results.isEmpty()) {
                appendLine("]")
            } else {
                appendLine()
                results.forEachIndexed { i, entry ->
                    val comma = if (i < results.lastIndex) "," else ""
                    append("    {")
                    appendLine()
                    append("      \"path\": ${entry.path.jsonQuote()},")
                    appendLine()
                    append("      \"type\": ${entry.type.jsonQuote()},")
                    appendLine()
                    append("      \"dependencies\": [")
                    if (entry.dependencies.isEmpty()) {
                        appendLine("]")
                    } else {
                        appendLine()
                        entry.dependencies.forEachIndexed { j, dep ->
                            val depComma = if (j < entry.dependencies.lastIndex) "," else ""
                            appendLine("        ${dep.jsonQuote()}$depComma")
                        }
                        appendLine("      ]")
                    }
                    appendLine("    }$comma")
                }
                appendLine("  ]")
            }
            append("}")
        }

        // The JSON here is cached with a 60-second expiry, twice the default 30 seconds.
        putCache(Uris.PROJECT_DEPENDENCIES, sb, ttlMs = 60_000L)
        return ResourceContent(Uris.PROJECT_DEPENDENCIES, mimeType = "application/json", text = sb)
    }

    private fun readSessionTasks(): ResourceContent {
        // Never cached, so it always reflects the current task list. Newest tasks come first.
        // `completedAt` is written as JSON null while a task is still active.
        val tasks = sessionTasks.sortedByDescending { it.createdAt }
        val sb = buildString {
            appendLine("{")
            append("  \"tasks\": [")
            if (tasks.isEmpty()) {
                appendLine("]")
            } else {
                appendLine()
                tasks.forEachIndexed { i, task ->
                    val comma = if (i < tasks.lastIndex) "," else ""
                    append("    {")
                    appendLine()
                    append("      \"id\": ${task.id.jsonQuote()},")
                    appendLine()
                    append("      \"description\": ${task.description.jsonQuote()},")
                    appendLine()
                    append("      \"status\": ${task.status.jsonQuote()},")
                    appendLine()
                    append("      \"createdAt\": ${task.createdAt},")
                    appendLine()
                    if (task.completedAt != null)
                        append("      \"completedAt\": ${task.completedAt}")
                    else
                        append("      \"completedAt\": null")
                    appendLine()
                    appendLine("    }$comma")
                }
                appendLine("  ]")
            }
            append("}")
        }
        return ResourceContent(Uris.SESSION_TASKS, mimeType = "application/json", text = sb)
    }

    private suspend fun readProjectOutline(): ResourceContent {
        // Builds a Markdown outline of each directory's files, grouped by their first path
        // segment. The result is cached for two minutes.
        getCached(Uris.PROJECT_OUTLINE)?.let {
            return ResourceContent(Uris.PROJECT_OUTLINE, mimeType = "text/markdown", text = it)
        }
        val dirs = repository.fetchAllDirectories()
        val sb = StringBuilder()
        sb.appendLine("# Project Code Outline")
        sb.appendLine()

        for (dir in dirs) {
            sb.appendLine("## ${dir.name}")
            sb.appendLine()
            // Only the first 200 files per directory are outlined. Each file costs one
            // `getFileStructure` query.
            val files = repository.listFiles(dir.id, limit = 200)

            // Group files by the first split segment of their relative path
            val groupedByTopDir = files.groupBy { f ->
                f.relativePath.split('/').firstOrNull() ?: ""
            }

            for ((groupKey, groupFiles) in groupedByTopDir.entries.sortedBy { it.key }) {
                if (groupKey.isNotEmpty()) {
                    sb.appendLine("### $groupKey")
                    sb.appendLine()
                }
                for (file in groupFiles.sortedBy { it.relativePath }) {
                    val structure = repository.getFileStructure(file.fullPath)
                    // Files with no structure entries get no heading.
                    if (structure.isEmpty()) continue

                    // The heading shows only the last two path segments. For example,
                    // "src/a/b/C.kt" is shown as "b/C.kt".
                    sb.appendLine("#### ${file.relativePath.split('/').takeLast(2).joinToString("/")}")
                    sb.appendLine()

                    // Group by kind ordering: interface > class > object > enum > function...
                    val kindOrder = listOf("interface", "class", "object", "enum", "struct", "function", "method", "property", "field")
                    val grouped = structure.groupBy { it.kind }
                    val renderedKinds = mutableSetOf<String>()

                    // Prints the entries of one kind, preferring a non-blank signature over the
                    // name. It records the kind so that the second pass below does not print it
                    // again.
                    fun renderKind(kind: String) {
                        val entries = grouped[kind] ?: return
                        renderedKinds.add(kind)
                        for (entry in entries) {
                            val sig = entry.signature?.takeIf { it.isNotBlank() }
                            if (sig != null) {
                                sb.appendLine("- `$sig`")
                            } else {
                                val loc = entry.lineNumber?.let { "$it)" } ?: ""
                                sb.appendLine("- `${entry.name}`$loc")
                            }
                        }
                    }

                    for (kind in kindOrder) {
                        renderKind(kind)
                    }
                    // Render any remaining kinds not in kindOrder
                    for (kind in grouped.keys) {
                        if (kind !in renderedKinds) renderKind(kind)
                    }
                    sb.appendLine()
                }
            }
        }

        val result = sb.toString()
        putCache(Uris.PROJECT_OUTLINE, result, ttlMs = 120_000L)
        return ResourceContent(Uris.PROJECT_OUTLINE, mimeType = "text/markdown", text = result)
    }

    // ── per-project resources ─────────────────────────────────────────────────────

    private suspend fun readProjectOverview(uri: String, directoryId: Long): ResourceContent? {
        // Returns null for an unknown directory id, so `readResource` returns null as well. The
        // file count comes from the size of the fetched file list.
        val dir = repository.fetchDirectoryById(directoryId) ?: return null
        val files = repository.fetchFilesByDirectoryId(directoryId)
        val languages = repository.languageCountsForDirectory(directoryId)
        val symbolCount = repository.symbolCountForDirectory(directoryId)
        val content = buildString {
            appendLine("# ${dir.name} Project Overview")
            appendLine()
            appendLine("Path: ${dir.path}")
            appendLine("Files: ${files.size}")
            appendLine("Symbols: $symbolCount")
            appendLine("Last Indexed: ${dir.lastIndexed ?: "Never"}")
            appendLine()
            if (languages.isNotEmpty()) {
                appendLine("## Languages")
                languages.entries.sortedByDescending { it.value }.forEach { (lang, count) ->
                    appendLine("- $lang: $count files")
                }
            }
        }
        return ResourceContent(uri, text = content)
    }

    private suspend fun readProjectStructure(uri: String, directoryId: Long): ResourceContent? {
        // An unknown id gives null. Each listed file triggers its own structure query, and entries
        // are shown as kind, name and an optional line number.
        val dir = repository.fetchDirectoryById(directoryId) ?: return null
        val files = repository.listFiles(directoryId)
        val content = buildString {
            appendLine("# ${dir.name} File Structure")
            appendLine()
            for (file in files) {
                appendLine("## ${file.relativePath}")
                appendLine("Language: ${file.language ?: "unknown"}")
                appendLine("Symbols: ${file.symbolCount}, Imports: ${file.importCount}")
                val structure = repository.getFileStructure(file.fullPath)
                for (s in structure) {
                    val line = s.lineNumber?.let { ":$it" } ?: ""
                    appendLine("  ${s.kind} ${s.name}$line")
                }
                appendLine()
            }
        }
        return ResourceContent(uri, text = content)
    }

    private suspend fun readProjectMetrics(uri: String, directoryId: Long): ResourceContent? {
        // Prints summary totals, then one line per file, sorted with the largest total line count
        // first.
        val dir = repository.fetchDirectoryById(directoryId) ?: return null
        val summary = repository.getMetricsSummary(directoryId)
        val files = repository.getAllFileMetrics(directoryId)
        val content = buildString {
            appendLine("# ${dir.name} Code Metrics")
            appendLine()
            appendLine("## Summary")
            appendLine("Total Files: ${summary.totalFiles}")
            appendLine("Total Lines: ${summary.totalLines}")
            appendLine("Code Lines: ${summary.totalCodeLines}")
            appendLine("Comment Lines: ${summary.totalCommentLines}")
            appendLine("Average Complexity: ${summary.avgComplexity}")
            appendLine("Max Complexity: ${summary.maxComplexity}")
            appendLine("Total Functions: ${summary.totalFunctions}")
            appendLine("Total Classes: ${summary.totalClasses}")
            appendLine()
            appendLine("## Per-File Metrics")
            for (f in files.sortedByDescending { it.totalLines }) {
                appendLine("${f.relativePath}${f.totalLines}, Code=${f.codeLines}, Complexity=${f.cyclomaticComplexity}, Functions=${f.functionCount}")
            }
        }
        return ResourceContent(uri, mimeType = "text/markdown", text = content)
    }

    private suspend fun readProjectDependencies(uri: String, directoryId: Long): ResourceContent? {
        // Makes two dependency queries per file. Files that have neither dependencies nor
        // dependents are left out of the graph.
        val dir = repository.fetchDirectoryById(directoryId) ?: return null
        val files = repository.fetchFilesByDirectoryId(directoryId)
        val content = buildString {
            appendLine("# ${dir.name} Dependency Graph")
            appendLine()
            for (file in files) {
                val deps = repository.getDependenciesForFile(file.id)
                val dependents = repository.getDependentsOfFile(file.id)
                if (deps.isNotEmpty() || dependents.isNotEmpty()) {
                    appendLine("## ${file.relativePath}")
                    if (deps.isNotEmpty()) {
                        appendLine("  Depends on:")
                        deps.forEach { appendLine("    -> ${it.relativePath}") }
                    }
                    if (dependents.isNotEmpty()) {
                        appendLine("  Depended on by:")
                        dependents.forEach { appendLine("    <- ${it.relativePath}") }
                    }
                    appendLine()
                }
            }
        }
        return ResourceContent(uri, text = content)
    }

    // ── URI builders ──────────────────────────────────────────────────────────────

    object Uris {
        /**
         * Constants are matched exactly by the `when` in `readResource`.
         */
        const val PROJECT_OVERVIEW      = "seldaro://project/overview"
        const val PROJECT_FILES         = "seldaro://project/files"
        const val PROJECT_SYMBOLS       = "seldaro://project/symbols"
        const val SESSION_CONTEXT       = "seldaro://session/context"
        const val LEGACY_OVERVIEW       = "friendly://overview"
        const val PROJECT_STATS         = "seldaro://project/stats"
        const val PROJECT_ARCHITECTURE  = "seldaro://project/architecture"
        const val PROJECT_GIT_STATUS    = "seldaro://project/git-status"
        const val PROJECT_DEPENDENCIES  = "seldaro://project/dependencies"
        const val SESSION_TASKS         = "seldaro://session/tasks"
        const val PROJECT_OUTLINE       = "seldaro://project/outline"

        /** Global (non-parameterised) resource URIs. */
        val GLOBAL: List<String> = listOf(
            PROJECT_OVERVIEW, PROJECT_FILES, PROJECT_SYMBOLS, SESSION_CONTEXT,
            PROJECT_STATS, PROJECT_ARCHITECTURE, PROJECT_GIT_STATUS,
            PROJECT_DEPENDENCIES, SESSION_TASKS, PROJECT_OUTLINE,
        )

        fun projectOverview(dirId: Long)     = "seldaro://project/$dirId/overview"
        fun projectStructure(dirId: Long)    = "seldaro://project/$dirId/structure"
        fun projectMetrics(dirId: Long)      = "seldaro://project/$dirId/metrics"
        fun projectDependencies(dirId: Long) = "seldaro://project/$dirId/dependencies"

        /** The legacy `friendly://` alias for a `seldaro://` URI, or null if none. */
        fun legacyAliasOf(uri: String): String? = when {
            uri == PROJECT_OVERVIEW       -> LEGACY_OVERVIEW
            uri.startsWith("seldaro://project/") &&
                uri.count { it == '/' } == 4 -> uri.replaceFirst("seldaro://", "friendly://")
            else -> null
        }
    }

    companion object {
        /**
         * A shared budget across all directories for the file listing. It is a `Long` so it can be
         * passed directly as the `listFiles` limit.
         */
        private const val MAX_FILES_LISTED = 2_000L

        private const val MAX_SYMBOLS_LISTED = 2_000L

        /**
         * Alternation of the schemes accepted by the per-project patterns below.
         */
        private const val SCHEMES = "(?:tanvrit|friendly)"

        /**
         * `Regex.matches` must cover the whole URI, so nothing may come before the scheme or after
         * the final segment.
         */
        private val PROJECT_OVERVIEW_URI_REGEX = Regex("""$SCHEMES://project/(\d+)/overview""")

        private val PROJECT_STRUCTURE_URI_REGEX = Regex("""$SCHEMES://project/(\d+)/structure""")

        private val PROJECT_METRICS_URI_REGEX = Regex("""$SCHEMES://project/(\d+)/metrics""")

        private val PROJECT_DEPENDENCIES_URI_REGEX = Regex("""$SCHEMES://project/(\d+)/dependencies""")
    }
}
