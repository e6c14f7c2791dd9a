/*
 * Defines the builtin agent tools as subclasses of one sealed class, each pairing a JSON argument
 * schema with a suspend body that returns plain text. A caller turns a tool into a ToolDefinition
 * for the model, then passes the model's JSON arguments to execute, and the returned text,
 * including any "Error:" line, goes back as the tool result. Read tools use the repository index
 * and the file system. Write tools first check the path against the project directories, and
 * write_file and edit_file may hand the change to an edit-staging interceptor instead of writing
 * it. The other tools delegate to injected runners and services, and the private helpers at the
 * end build the schemas, read the path argument and run staging.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.web.ResearchDepth
import com.seldaro.ai.web.WebResearchService
import com.seldaro.ai.web.WebSearchService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * One builtin agent tool: its name, description and JSON input schema as the model sees them,
 * whether a call needs the user's approval, its time budget, and its body. Results are text; a
 * failure is reported as text starting with "Error:".
 */
sealed class AgentTool(
    val name: String,
    val description: String,
    val requiresApproval: Boolean = false,
    val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) {
    /** The JSON schema of the tool's arguments. */
    abstract fun inputSchema(): JsonObject

    /**
     * Runs the tool on the model's arguments; the problems each tool checks for (missing
     * arguments, rejected paths, failed lookups) come back as returned text rather than
     * exceptions.
     */
    abstract suspend fun execute(arguments: JsonObject): String

    /**
     * Calls inputSchema again on every conversion, so the schema object is rebuilt each time a
     * definition is made.
     */
    fun toToolDefinition(): ToolDefinition = ToolDefinition(name, description, inputSchema())

    /**
     * A null from validateReadablePath or from readFile becomes error text; otherwise the whole
     * file text is returned with no line limit.
     */
    class ReadFile(private val fileSystem: FileSystem) : AgentTool("read_file", "Read a file's full text by path.") {
        override fun inputSchema() = schema("path" to "File path")
        override suspend fun execute(arguments: JsonObject): String {
            val path = arguments.pathArg() ?: return "Error: path is required"
            val safe = validateReadablePath(path) ?: return "Error: invalid path '$path'"
            return fileSystem.readFile(safe) ?: "Error: file not found: $safe"
        }
    }

    /**
     * An empty listing and an unreadable directory give the same message, because an empty list is
     * all the code has to go on.
     */
    class ListDirectory(private val fileSystem: FileSystem) :
        AgentTool("list_directory", "List the entries of a directory (directories end with '/').") {
        override fun inputSchema() = schema("path" to "Directory path")
        override suspend fun execute(arguments: JsonObject): String {
            val path = arguments.pathArg() ?: return "Error: path is required"
            val safe = validateReadablePath(path) ?: return "Error: invalid path '$path'"
            val entries = fileSystem.listDirectory(safe)
            if (entries.isEmpty()) return "(empty directory or not found: $safe)"
            // Directories sort first, because !isDirectory is false for them and false sorts
            // before true, then entries sort by name; directories get a trailing slash and files
            // their byte size.
            return entries.sortedWith(compareBy({ !it.isDirectory }, { it.name }))
                .joinToString("\n") { if (it.isDirectory) "${it.name}/" else "${it.name} (${it.sizeBytes} bytes)" }
        }
    }

    /**
     * projectId is a suspend supplier that is read on every call, and a null id is passed to
     * searchText as is.
     */
    class SearchCode(
        private val repository: AppDataRepository,
        private val projectId: suspend () -> Long? = defaultSearchCodeProjectId,
    ) : AgentTool("search_code", "Full-text search over the indexed code; returns matching file paths.") {
        override fun inputSchema() = schema(
            "query" to "Text to search for",
            "limit" to "integer:Max results (default 50, max 500)",
            "offset" to "integer:Results to skip",
            required = listOf("query"),
        )
        override suspend fun execute(arguments: JsonObject): String {
            val query = arguments.stringOrNull("query")?.takeIf { it.isNotBlank() } ?: return "Error: query is required"
            // Clamps a limit of 0 up to 1 and 900 down to 500; a negative offset becomes 0.
            val limit = (arguments.intOrNull("limit") ?: 50).coerceIn(1, 500)
            val offset = (arguments.intOrNull("offset") ?: 0).coerceAtLeast(0)
            // Paging happens in memory: the repository is asked for limit + offset hits and the
            // first offset are dropped, so limit 10 with offset 20 fetches 30 and returns hits 21
            // to 30.
            val hits = repository.searchText(query, projectId(), limit = (limit + offset).toLong())
                .drop(offset).take(limit)
            if (hits.isEmpty()) return "No matches for '$query'."
            return hits.joinToString("\n") { it.fullPath }
        }
    }

    class SearchSymbols(private val repository: AppDataRepository) :
        AgentTool("search_symbols", "Find symbol declarations (classes, functions, ...) by name.") {
        override fun inputSchema() = schema(
            "query" to "Symbol name or part of it",
            "kind" to "Optional kind filter (class, function, ...)",
            "limit" to "integer:Max results (default 50)",
            required = listOf("query"),
        )
        override suspend fun execute(arguments: JsonObject): String {
            val query = arguments.stringOrNull("query")?.takeIf { it.isNotBlank() } ?: return "Error: query is required"
            // The kind filter may be null, and the limit defaults to 50 but, unlike search_code,
            // is passed on without clamping.
            val hits = repository.searchSymbols(
                query, arguments.stringOrNull("kind"), limit = (arguments.intOrNull("limit") ?: 50).toLong(),
            )
            if (hits.isEmpty()) return "No symbols match '$query'."
            // Shows the signature when there is one, else the bare name, then path and line, with
            // ? when the line is unknown.
            return hits.joinToString("\n") { s ->
                "${s.kind} ${s.signature ?: s.name} — ${s.fullPath}:${s.lineNumber ?: "?"}"
            }
        }
    }

    class GetFile(private val repository: AppDataRepository, private val fileSystem: FileSystem) :
        AgentTool("get_file", "Read a file, optionally only the lines startLine..endLine (1-based).") {
        override fun inputSchema() = schema(
            "path" to "File path",
            "startLine" to "integer:First line (1-based)",
            "endLine" to "integer:Last line (inclusive)",
            required = listOf("path"),
        )
        override suspend fun execute(arguments: JsonObject): String {
            val path = arguments.pathArg() ?: return "Error: path is required"
            val safe = validateReadablePath(path) ?: return "Error: invalid path '$path'"
            // Indexed content wins, and the file system is read only when the index has no file or
            // no stored content for the path.
            val text = repository.fetchFileByPath(safe)?.content ?: fileSystem.readFile(safe)
                ?: return "Error: file not found: $safe"
            // lines() always gives at least one element, so an empty text counts as one empty
            // line.
            val lines = text.lines()
            val start = (arguments.intOrNull("startLine") ?: 1).coerceIn(1, lines.size.coerceAtLeast(1))
            val end = (arguments.intOrNull("endLine") ?: lines.size).coerceIn(start, lines.size.coerceAtLeast(start))
            return "File: $safe (lines $start-$end of ${lines.size})\n" +
                lines.subList(start - 1, end.coerceAtMost(lines.size)).joinToString("\n")
        }
    }

    class GetChunk(private val repository: AppDataRepository) :
        AgentTool("get_chunk", "Get the code of one symbol (its chunk) by name, optionally within one file.") {
        override fun inputSchema() = schema("name" to "Symbol name", "path" to "Optional file path", required = listOf("name"))
        override suspend fun execute(arguments: JsonObject): String {
            val name = arguments.stringOrNull("name")?.takeIf { it.isNotBlank() } ?: return "Error: name is required"
            val path = arguments.stringOrNull("path")
            // Looks only in the named file when a path is given, otherwise across all files by
            // symbol name.
            val chunks = if (path != null) repository.getChunkBySymbolNameAndFile(name, path) else repository.getChunkBySymbolName(name)
            if (chunks.isEmpty()) return "No chunk found for '$name'."
            // Each chunk gets a comment header with kind, name and line span, and falls back to
            // the requested name when the chunk has none.
            return chunks.joinToString("\n\n") { "// ${it.kind} ${it.name ?: name} (lines ${it.startLine}-${it.endLine})\n${it.content}" }
        }
    }

    class GetFileStructure(private val repository: AppDataRepository) :
        AgentTool("get_file_structure", "List the symbols declared in a file, with their lines.") {
        override fun inputSchema() = schema("path" to "File path")
        override suspend fun execute(arguments: JsonObject): String {
            val path = arguments.pathArg() ?: return "Error: path is required"
            // Looks the raw path up in the index, so a file that exists only on disk is reported
            // as not indexed.
            val file = repository.fetchFileByPath(path) ?: return "Error: file not indexed: $path"
            val symbols = repository.symbolsForFile(file.id)
            if (symbols.isEmpty()) return "No symbols in $path."
            return "Structure of $path:\n" + symbols.joinToString("\n") { "${it.kind} ${it.name} (line ${it.lineNumber ?: "?"})" }
        }
    }

    class GetContext(private val repository: AppDataRepository, private val fileSystem: FileSystem) :
        AgentTool("get_context", "Get a file's text together with its symbols and imports.") {
        override fun inputSchema() = schema("path" to "File path")
        override suspend fun execute(arguments: JsonObject): String {
            val path = arguments.pathArg() ?: return "Error: path is required"
            val safe = validateReadablePath(path) ?: return "Error: invalid path '$path'"
            // An indexed file supplies both content and id; a file read from disk is shown without
            // symbols or imports.
            val file = repository.fetchFileByPath(safe)
            val text = file?.content ?: fileSystem.readFile(safe) ?: return "Error: file not found: $safe"
            return buildString {
                // The header echoes the argument as given, while the reads above use the validated
                // path.
                append("File: $path\n")
                if (file != null) {
                    val symbols = repository.symbolsForFile(file.id)
                    if (symbols.isNotEmpty()) append("Symbols: ").append(symbols.joinToString(", ") { it.name }).append('\n')
                    val imports = repository.getImportsForFile(file.id)
                    if (imports.isNotEmpty()) append("Imports: ").append(imports.joinToString(", ") { it.importedName }).append('\n')
                }
                append('\n').append(text)
            }
        }
    }

    class GetSymbolContext(private val repository: AppDataRepository) :
        AgentTool("get_symbol_context", "Get a symbol's definition and the places that reference it.") {
        override fun inputSchema() = schema("name" to "Symbol name", required = listOf("name"))
        override suspend fun execute(arguments: JsonObject): String {
            val name = arguments.stringOrNull("name")?.takeIf { it.isNotBlank() } ?: return "Error: name is required"
            // From at most 10 search results, keeps only those whose name equals the query
            // exactly.
            val defs = repository.searchSymbols(name, limit = 10).filter { it.name == name }
            val refs = repository.findReferencesForSymbolName(name)
            if (defs.isEmpty() && refs.isEmpty()) return "Symbol '$name' not found."
            return buildString {
                append("Definitions:\n")
                defs.forEach { append("  ${it.kind} ${it.signature ?: it.name} — ${it.fullPath}:${it.lineNumber ?: "?"}\n") }
                // The header counts every reference, but only the first 50 are listed below it.
                append("References (${refs.size}):\n")
                refs.take(50).forEach { append("  ${it.filePath}:${it.lineNumber} ${it.context.orEmpty().trim()}\n") }
            }.trimEnd()
        }
    }

    class GetImports(private val repository: AppDataRepository) :
        AgentTool("get_imports", "List a file's imports.") {
        override fun inputSchema() = schema("path" to "File path")
        override suspend fun execute(arguments: JsonObject): String {
            val path = arguments.pathArg() ?: return "Error: path is required"
            // Like get_file_structure, this works only on indexed files and looks up the raw path.
            val file = repository.fetchFileByPath(path) ?: return "Error: file not indexed: $path"
            val imports = repository.getImportsForFile(file.id)
            if (imports.isEmpty()) return "No imports in $path."
            return imports.joinToString("\n") { "${it.kind} ${it.importedName} (${it.importedPath})" }
        }
    }

    class ListFiles(
        private val repository: AppDataRepository,
        private val projectId: suspend () -> Long? = defaultListFilesProjectId,
    ) : AgentTool("list_files", "List indexed files, optionally filtered by a name pattern or language.") {
        override fun inputSchema() = schema(
            "pattern" to "Optional name pattern",
            "language" to "Optional language",
            "limit" to "integer:Max results (default 100)",
            required = emptyList(),
        )
        override suspend fun execute(arguments: JsonObject): String {
            // pattern and language may be null, and the limit defaults to 100 with no clamping.
            val files = repository.listFiles(
                projectId(), arguments.stringOrNull("pattern"), arguments.stringOrNull("language"),
                limit = (arguments.intOrNull("limit") ?: 100).toLong(),
            )
            if (files.isEmpty()) return "No files."
            return files.joinToString("\n") { "${it.fullPath} (${it.language ?: "?"}, ${it.symbolCount} symbols)" }
        }
    }

    class GetProjectOverview(private val repository: AppDataRepository) :
        AgentTool("get_project_overview", "Overview of the indexed projects: files and languages.") {
        override fun inputSchema() = schema(required = emptyList())
        override suspend fun execute(arguments: JsonObject): String {
            val dirs = repository.fetchAllDirectories()
            if (dirs.isEmpty()) return "No projects are indexed."
            return buildString {
                // The totals cover all projects, and each project line follows with its language
                // counts, largest first; counts {Java=3, Kotlin=40} print as "Kotlin 40, Java 3".
                append("${dirs.size} project(s), ${repository.totalFileCount()} files, ${repository.totalSymbolCount()} symbols\n")
                for (d in dirs) {
                    val langs = repository.languageCountsForDirectory(d.id).entries.sortedByDescending { it.value }
                    append("- ${d.name} (${d.path}): ").append(langs.joinToString(", ") { "${it.key} ${it.value}" }).append('\n')
                }
            }.trimEnd()
        }
    }

    class SearchInFile(private val fileSystem: FileSystem) :
        AgentTool("search_in_file", "Find the lines of one file that contain a text.") {
        /**
         * No required list is passed, so the schema marks both path and query as required.
         */
        override fun inputSchema() = schema("path" to "File path", "query" to "Text to find")
        override suspend fun execute(arguments: JsonObject): String {
            val path = arguments.pathArg() ?: return "Error: path is required"
            // The query only has to be non-empty, so a query of spaces is still searched for.
            val query = arguments.stringOrNull("query")?.takeIf { it.isNotEmpty() } ?: return "Error: query is required"
            val safe = validateReadablePath(path) ?: return "Error: invalid path '$path'"
            val text = fileSystem.readFile(safe) ?: return "Error: file not found: $safe"
            // Matching ignores case, and index + 1 makes the printed line numbers 1-based.
            val hits = text.lines().withIndex().filter { it.value.contains(query, ignoreCase = true) }
            if (hits.isEmpty()) return "No lines in $safe contain '$query'."
            return hits.joinToString("\n") { "${it.index + 1}: ${it.value}" }
        }
    }

    class GetGitDiff(private val processRunner: ProcessRunner) :
        AgentTool("get_git_diff", "Show the uncommitted changes (git diff) of a repository.") {
        override fun inputSchema() = schema("path" to "Repository directory", "staged" to "boolean:Show staged changes", required = emptyList())
        override suspend fun execute(arguments: JsonObject): String {
            // Staged mode is on only when staged is a JSON primitive that reads as boolean true; a
            // missing or other value runs plain git diff.
            val staged = (arguments["staged"] as? JsonPrimitive)?.booleanOrNull == true
            val argv = listOf("git", "diff") + if (staged) listOf("--cached") else emptyList()
            // The path argument, which may be null, is used as the working directory of git.
            val r = processRunner.execute(argv, arguments.pathArg())
            if (r.exitCode != 0) return "Error: git diff failed (${r.exitCode}): ${r.stderr.trim()}"
            // A zero exit with blank output is reported as no changes.
            return r.stdout.ifBlank { "No changes." }
        }
    }

    class WriteFile(
        private val fileSystem: FileSystem,
        private val projectPathsProvider: suspend () -> List<String>,
        private val stagingInterceptor: EditStagingInterceptor? = null,
    ) : AgentTool("write_file", "Create or overwrite a file with the given content.", requiresApproval = true) {
        override fun inputSchema() = schema(
            "path" to "File path", "content" to "The full new content", "rationale" to "Optional reason for the edit",
            required = listOf("path", "content"),
        )
        override suspend fun execute(arguments: JsonObject): String {
            val path = arguments.pathArg() ?: return "Error: path is required"
            val content = arguments.stringOrNull("content") ?: return "Error: content is required"
            // The project paths are fetched on each call, and a null from validateSafePath refuses
            // the write before anything is read.
            val safe = validateSafePath(path, projectPathsProvider())
                ?: return "Error: path '$path' is outside the indexed project directories"
            // A file that does not exist yet counts as empty original text for staging.
            val original = fileSystem.readFile(safe) ?: ""
            // When staging takes the change, its message is returned and nothing is written to
            // disk.
            stage(stagingInterceptor, safe, original, content, arguments)?.let { return it }
            fileSystem.writeFile(safe, content)
            return "Wrote ${content.length} characters to $safe"
        }
    }

    class EditFile(
        private val fileSystem: FileSystem,
        private val projectPathsProvider: suspend () -> List<String>,
        private val stagingInterceptor: EditStagingInterceptor? = null,
    ) : AgentTool("edit_file", "Edit a file by replacing old_text (which must occur exactly once) with new_text.", requiresApproval = true) {
        override fun inputSchema() = schema(
            "path" to "File path", "old_text" to "Exact text to find", "new_text" to "Replacement text",
            "rationale" to "Optional reason for the edit",
            required = listOf("path", "old_text", "new_text"),
        )
        override suspend fun execute(arguments: JsonObject): String {
            val path = arguments.pathArg() ?: return "Error: path is required"
            // An empty old_text is treated as missing, which also keeps the windowed count below
            // from working with a window of size 0.
            val old = arguments.stringOrNull("old_text")?.takeIf { it.isNotEmpty() } ?: return "Error: old_text is required"
            val new = arguments.stringOrNull("new_text") ?: return "Error: new_text is required"
            val safe = validateSafePath(path, projectPathsProvider())
                ?: return "Error: path '$path' is outside the indexed project directories"
            // Staged text is read first, so a second edit to the same file builds on the earlier
            // staged version rather than on the disk copy.
            val original = stagingInterceptor?.readStaged(safe) ?: fileSystem.readFile(safe) ?: return "Error: file not found: $safe"
            // Counts every position where old_text starts, overlapping ones included: "aa" in
            // "aaa" counts 2 and is refused. A text shorter than old_text has no windows and
            // counts 0.
            val count = original.windowed(old.length, 1).count { it == old }
            if (count == 0) return "Error: old_text not found in $safe"
            if (count > 1) return "Error: old_text occurs $count times in $safe; include more context"
            // With exactly one match, replaceFirst with String arguments replaces that literal
            // occurrence.
            val updated = original.replaceFirst(old, new)
            stage(stagingInterceptor, safe, original, updated, arguments)?.let { return it }
            fileSystem.writeFile(safe, updated)
            return "Edited $safe"
        }
    }

    class RunCommand(private val processRunner: ProcessRunner) :
        AgentTool("run_command", "Run a command (argv, no shell) in a working directory.", requiresApproval = true, timeoutMs = 300_000) {
        override fun inputSchema() = schema("command" to "The command line", "cwd" to "Working directory", required = listOf("command"))
        override suspend fun execute(arguments: JsonObject): String {
            val command = arguments.stringOrNull("command")?.takeIf { it.isNotBlank() } ?: return "Error: command is required"
            // Checks platform support before parsing the command, so an unsupported platform never
            // reaches execute.
            if (!processRunner.isSupported()) return "Error: running commands is not supported on this platform"
            // Splits on whitespace with no quote handling, so echo "a b" becomes the three
            // arguments echo, "a and b".
            val argv = command.trim().split(Regex("\\s+"))
            // Gives the process 240_000 ms, which is less than this tool's own 300_000 ms budget.
            val r = processRunner.execute(argv, arguments.stringOrNull("cwd"), timeoutMs = 240_000)
            return buildString {
                append("Exit code: ${r.exitCode}")
                // A timed-out run still reports its exit code and whatever output was captured.
                if (r.timedOut) append(" (timed out)")
                if (r.stdout.isNotBlank()) append("\nstdout:\n").append(r.stdout.trimEnd())
                if (r.stderr.isNotBlank()) append("\nstderr:\n").append(r.stderr.trimEnd())
            }
        }
    }

    class CreateFile(private val fileSystem: FileSystem, private val allowedDirectories: suspend () -> List<String>) :
        AgentTool("create_file", "Create a new file; fails if it exists.", requiresApproval = true) {
        override fun inputSchema() = schema("path" to "File path", "content" to "Content", required = listOf("path"))
        override suspend fun execute(arguments: JsonObject): String {
            val path = arguments.pathArg() ?: return "Error: path is required"
            val safe = validateSafePath(path, allowedDirectories()) ?: return "Error: path '$path' is outside the indexed project directories"
            // Refuses existing files, which is how create differs from write_file.
            if (fileSystem.fileExists(safe)) return "Error: file already exists: $safe"
            // Creates the parent directory first: "/p/src/A.kt" creates "/p/src", while a name
            // with no slash gives an empty parent and skips this step.
            safe.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }?.let { fileSystem.createDirectories(it) }
            // content is optional here, so a missing value creates an empty file.
            fileSystem.writeFile(safe, arguments.stringOrNull("content") ?: "")
            return "Created $safe"
        }
    }

    class AppendToFile(private val fileSystem: FileSystem, private val allowedDirectories: suspend () -> List<String>) :
        AgentTool("append_to_file", "Append text to the end of a file.", requiresApproval = true) {
        override fun inputSchema() = schema("path" to "File path", "content" to "Text to append", required = listOf("path", "content"))
        override suspend fun execute(arguments: JsonObject): String {
            val path = arguments.pathArg() ?: return "Error: path is required"
            val content = arguments.stringOrNull("content") ?: return "Error: content is required"
            val safe = validateSafePath(path, allowedDirectories()) ?: return "Error: path '$path' is outside the indexed project directories"
            // A missing file reads as empty, so appending creates it with just the new content;
            // this tool writes directly and never stages.
            fileSystem.writeFile(safe, (fileSystem.readFile(safe) ?: "") + content)
            return "Appended ${content.length} characters to $safe"
        }
    }

    class MoveFile(private val fileSystem: FileSystem, private val allowedDirectories: suspend () -> List<String>) :
        AgentTool("move_file", "Move or rename a file.", requiresApproval = true) {
        /**
         * No required list is passed, so the schema marks both source and destination as required.
         */
        override fun inputSchema() = schema("source" to "Current path", "destination" to "New path")
        override suspend fun execute(arguments: JsonObject): String {
            // Both paths are checked against one snapshot of the allowed directories.
            val dirs = allowedDirectories()
            val source = arguments.stringOrNull("source")?.let { validateSafePath(it, dirs) } ?: return "Error: source is missing or outside the project directories"
            val destination = arguments.stringOrNull("destination")?.let { validateSafePath(it, dirs) } ?: return "Error: destination is missing or outside the project directories"
            val content = fileSystem.readFile(source) ?: return "Error: file not found: $source"
            if (fileSystem.fileExists(destination)) return "Error: destination exists: $destination"
            // The move is a copy followed by a delete; if the delete fails, the file exists in
            // both places and the error text names both paths.
            fileSystem.writeFile(destination, content)
            if (!fileSystem.deleteFile(source)) return "Error: copied to $destination but could not delete $source"
            return "Moved $source to $destination"
        }
    }

    /**
     * runner receives the description, the file list, the tool-call cap and the model id, in that
     * order.
     */
    class Task(private val runner: suspend (String, List<String>, Int, String) -> String) :
        AgentTool("task", "Run one focused sub-task in a sub-agent and return its summary.", timeoutMs = 600_000) {
        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("description") { put("type", "string"); put("description", "The sub-task") }
                putJsonObject("files") { put("type", "array"); putJsonObject("items") { put("type", "string") } }
                putJsonObject("max_tool_calls") { put("type", "integer") }
                putJsonObject("model") { put("type", "string") }
            }
            putJsonArray("required") { add("description") }
        }
        override suspend fun execute(arguments: JsonObject): String {
            val description = arguments.stringOrNull("description")?.takeIf { it.isNotBlank() } ?: return "Error: description is required"
            // A missing or non-array files value gives an empty list, and non-primitive entries
            // are skipped.
            val files = (arguments["files"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            // The tool-call cap defaults to 20 and the model defaults to an empty string.
            return runner(description, files, arguments.intOrNull("max_tool_calls") ?: 20, arguments.stringOrNull("model") ?: "")
        }
    }

    class TaskPlan(private val runner: suspend (SubAgentPlan, Int, String) -> List<StepResult>) :
        AgentTool("task_plan", "Run a small DAG of focused sub-tasks (max 8 steps) and return a per-step status table.", timeoutMs = 1_800_000) {
        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                // The plan's shape is described only in this description string; its structure is
                // enforced by decoding and validate.
                putJsonObject("plan") { put("type", "object"); put("description", "{\"steps\":[{\"id\",\"task\",\"agentId\"?,\"dependsOn\"?}]}") }
                putJsonObject("max_tool_calls") { put("type", "integer") }
                putJsonObject("model") { put("type", "string") }
            }
            putJsonArray("required") { add("plan") }
        }
        override suspend fun execute(arguments: JsonObject): String {
            val planJson = arguments["plan"] as? JsonObject ?: return "Error: plan is required"
            val plan = try {
                // planDecoder ignores unknown keys, and any decoding exception becomes error text
                // carrying its message.
                planDecoder.decodeFromJsonElement<SubAgentPlan>(planJson)
            } catch (e: Exception) {
                return "Error: invalid plan: ${e.message}"
            }
            // validate returns a list of problems, and any single problem stops the run before
            // runner is called.
            val problems = plan.validate()
            if (problems.isNotEmpty()) return "Error: invalid plan: " + problems.joinToString("; ")
            // The tool-call cap defaults to 40 here, twice the default of the single task tool.
            val results = runner(plan, arguments.intOrNull("max_tool_calls") ?: 40, arguments.stringOrNull("model") ?: "")
            // Newlines in each summary become spaces, so every step stays on one markdown table
            // row.
            return "| step | status | tool calls | summary |\n|---|---|---|---|\n" +
                results.joinToString("\n") { "| ${it.id} | ${it.status} | ${it.toolCallCount} | ${it.summary.replace("\n", " ")} |" }
        }
    }

    class WebSearch(private val webService: WebSearchService) :
        AgentTool("web_search", "Search the web; returns titles, URLs and snippets.") {
        override fun inputSchema() = schema("query" to "Search query", "max_results" to "integer:Max results (default 8)", required = listOf("query"))
        override suspend fun execute(arguments: JsonObject): String {
            val query = arguments.stringOrNull("query")?.takeIf { it.isNotBlank() } ?: return "Error: query is required"
            // max_results defaults to 8 and is passed to the service as given.
            val results = webService.search(query, arguments.intOrNull("max_results") ?: 8)
            if (results.isEmpty()) return "No web results for '$query'."
            // Numbers results from 1 and separates them with blank lines.
            return results.withIndex().joinToString("\n\n") { (i, r) -> "[${i + 1}] ${r.title}\n${r.url}\n${r.snippet}" }
        }
    }

    class PageFetch(private val fetcher: WebSearchService) :
        AgentTool("page_fetch", "Fetch a web page and return its readable text.") {
        override fun inputSchema() = schema("url" to "Page URL")
        override suspend fun execute(arguments: JsonObject): String {
            val url = arguments.stringOrNull("url")?.takeIf { it.isNotBlank() } ?: return "Error: url is required"
            // Returns the fetcher's text unchanged, with no wrapping or error check here.
            return fetcher.fetch(url)
        }
    }

    class DeepResearch(
        private val service: WebResearchService,
        private val providerSupplier: () -> AIProvider?,
        private val modelIdSupplier: () -> String,
        private val researchDepthHint: () -> ResearchDepth? = { null },
    ) : AgentTool("deep_research", "Research a question on the web and answer it with cited sources.", timeoutMs = 600_000) {
        override fun inputSchema() = schema("question" to "The question")
        override suspend fun execute(arguments: JsonObject): String {
            val question = arguments.stringOrNull("question")?.takeIf { it.isNotBlank() } ?: return "Error: question is required"
            // The provider is read on every call, so a change of selection applies to the next
            // call.
            val provider = providerSupplier() ?: return "Error: no AI provider is selected"
            // Depth defaults to STANDARD when the hint is null, and a failed Result returns its
            // message from execute through getOrElse.
            val result = service.research(question, provider, modelIdSupplier(), researchDepthHint() ?: ResearchDepth.STANDARD)
                .getOrElse { return "Error: ${it.message}" }
            // Adds a Sources block only when there are citations, one line per citation with its
            // index, title and URL.
            return result.answer + if (result.citations.isEmpty()) "" else
                "\n\nSources:\n" + result.citations.joinToString("\n") { "[${it.index}] ${it.title} — ${it.url}" }
        }
    }

    class RecallConversation(
        private val retriever: ConversationRetriever,
        private val conversationIdSupplier: () -> String?,
        private val conversationBusinessIdSupplier: () -> String = { "" },
    ) : AgentTool("recall_conversation", "Recall earlier turns of this conversation (or others) relevant to a query.") {
        override fun inputSchema() = schema(
            "query" to "What to recall", "cross_session" to "boolean:Also search other conversations",
            required = listOf("query"),
        )
        override suspend fun execute(arguments: JsonObject): String {
            val query = arguments.stringOrNull("query")?.takeIf { it.isNotBlank() } ?: return "Error: query is required"
            // Needs an active conversation id even when cross_session is requested.
            val id = conversationIdSupplier() ?: return "Error: no active conversation"
            return retriever.recallText(
                ConversationRetriever.RecallRequest(
                    conversationId = id,
                    query = query,
                    crossSession = (arguments["cross_session"] as? JsonPrimitive)?.booleanOrNull == true,
                    businessId = conversationBusinessIdSupplier(),
                ),
            ).ifBlank { "Nothing relevant recalled." }
        }
    }

    class GroundTask(
        private val service: ContextPackService,
        private val scope: suspend () -> PackScope = defaultGroundTaskScope,
    ) : AgentTool("ground_task", "Gather the code, symbols and decisions relevant to a task before working on it.") {
        override fun inputSchema() = schema("task" to "The task to ground", "token_budget" to "integer:Token budget", required = listOf("task"))
        override suspend fun execute(arguments: JsonObject): String {
            val task = arguments.stringOrNull("task")?.takeIf { it.isNotBlank() } ?: return "Error: task is required"
            val budget = arguments.intOrNull("token_budget")
            // Without token_budget, the two-argument buildPack is called, so no budget is passed.
            val pack = if (budget != null) service.buildPack(task, scope(), budget) else service.buildPack(task, scope())
            return pack.ifBlank { "No context found for the task." }
        }
    }

    companion object {
        /**
         * Time budget in milliseconds for tools that give no timeoutMs, here 60 seconds.
         */
        const val DEFAULT_TIMEOUT_MS = 60_000L
        /**
         * Used only to decode task_plan plans; ignoreUnknownKeys lets extra fields in the plan or
         * its steps pass.
         */
        private val planDecoder = Json { ignoreUnknownKeys = true }
    }
}

/**
 * "path" is tried first and "file_path" only when "path" is absent; {"path": "", "file_path": "a"}
 * gives null, because the blank path is found first and then rejected.
 */
private fun JsonObject.pathArg(): String? =
    (stringOrNull("path") ?: stringOrNull("file_path"))?.takeIf { it.isNotBlank() }

/** Stages the change when staging is on; returns the tool result then, or null to write now. */
private suspend fun stage(
    staging: EditStagingInterceptor?,
    path: String,
    original: String,
    updated: String,
    arguments: JsonObject,
): String? {
    // Null tells the caller to write to disk itself, which happens when there is no interceptor or
    // staging is off.
    if (staging == null || !staging.isStagingEnabled()) return null
    // A null from the interceptor still counts as staged and gets a default message; a missing
    // rationale is sent as an empty string.
    return staging.stage(path, original, updated, arguments.stringOrNull("rationale") ?: "")
        ?: "Staged the change to $path for review."
}

/**
 * An object schema; each property is `name to description`, where a description starting with
 * `integer:` or `boolean:` gives that type (string otherwise). Without [required], every property is.
 */
private fun schema(vararg props: Pair<String, String>, required: List<String>? = null): JsonObject = buildJsonObject {
    put("type", "object")
    putJsonObject("properties") {
        for ((name, desc) in props) {
            // substringBefore falls back to "string" when there is no colon. A prefix other than
            // integer or boolean also means string, so "Note: x" stays a string property.
            val type = desc.substringBefore(':', "string").takeIf { it == "integer" || it == "boolean" } ?: "string"
            putJsonObject(name) {
                put("type", type)
                // Only typed descriptions lose their prefix: "integer:Max results" becomes "Max
                // results", while string descriptions are kept whole, colons included.
                put("description", if (type == "string") desc else desc.substringAfter(':'))
            }
        }
    }
    // A null required list marks every property as required, while an explicit emptyList() marks
    // none.
    putJsonArray("required") { (required ?: props.map { it.first }).forEach { add(it) } }
}
