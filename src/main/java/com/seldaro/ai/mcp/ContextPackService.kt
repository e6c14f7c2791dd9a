package com.seldaro.ai.mcp

import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.agent.PrivacyMode
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.SymbolContext
import com.seldaro.ai.indexer.HybridSearchResult
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.ProcessRunner
import java.util.concurrent.CancellationException

/** Name of the latest-starting named symbol whose line range contains [line], or null if none does. */
fun enclosingSymbolName(structure: List<FileStructureEntry>, line: Int): String? =
    structure.mapNotNull { entry ->
        val start = entry.lineNumber ?: return@mapNotNull null
        // Without an end line, the symbol covers only its start line.
        val end = entry.endLine ?: start
        if (start <= line && line <= end && entry.name.isNotBlank()) entry.name to start else null
    }
        .maxByOrNull { it.second }
        ?.first

/**
 * One fused "context pack": everything worth knowing about a question, assembled locally and
 * trimmed to a token budget.
 *
 * ## Sections (each independently omitted when it can contribute nothing):
 *  1. **Relevant code** — hybrid search hits (path:line + match kind + snippet).
 *  2. **Symbols + blast radius** — for identifiers named in the question and for the symbols
 *     enclosing the top hits: the definition, callers, callees, tests and an impact rollup.
 *  3. **Design decisions** — the commits that touch the top file
 *     ([AppDataRepository.listEntities] kind=file → [AppDataRepository.relatedTo] → `touches`).
 *  4. **Staged changes** — the `git diff --cached` of the scoped project, when there is one.
 *
 * ## Scoping
 *  - In a single-project pack every symbol row is re-checked to lie inside the project root.
 *  - A requested project that is not indexed, or an empty index, is refused up front with a
 *    message naming the indexed projects.
 *  - The pack header always states the scope, and says so explicitly when it spans all projects.
 */
class ContextPackService(
    private val repository: AppDataRepository,
    private val semanticSearch: SemanticSearch? = null,
    private val processRunner: ProcessRunner? = null,
) {

    /** Grounding for one agent turn: the pack for [prompt] in [projectPath]'s scope, or null when it found nothing. */
    suspend fun ground(prompt: String, mode: PrivacyMode, projectPath: String?): String? =
        buildPack(prompt, PackScope.of(projectPath)).takeUnless { it.isBlank() || it.startsWith(NO_CONTEXT_PREFIX) }

    /**
     * Build the fused pack for [query] inside [scope].
     *
     * @param tokenBudget target ceiling in (char/3.5) tokens; clamped to [MIN_BUDGET]..[MAX_BUDGET].
     * @param includeDiff whether to append `git diff --cached` — only ever run when [scope] resolves
     *   to exactly one project.
     * @return the pack text; an empty string for a blank query; a `No context found …` message
     *   when the scope is unresolvable or nothing matched.
     */
    suspend fun buildPack(
        query: String,
        scope: PackScope,
        tokenBudget: Int = DEFAULT_BUDGET,
        includeDiff: Boolean = true,
    ): String {
        // A blank query gets an empty string, not a "No context found" message.
        if (query.isBlank()) return ""
        // For example, 50_000 becomes 16_000 and 0 becomes 1_000, so the section shares are never
        // zero.
        val budget = tokenBudget.coerceIn(MIN_BUDGET, MAX_BUDGET)

        val resolution = resolveScope(scope)
        if (resolution is ScopeResolution.Unresolved) return resolution.message
        // A non-null root means exactly one project. It is the switch for every path filter below
        // and the precondition for running the diff.
        val root = (resolution as? ScopeResolution.SingleProject)?.directory?.path

        val sections = mutableListOf<String>()
        // The insertion order follows search rank, so firstOrNull() below is the top hit's file.
        val hitFiles = linkedSetOf<String>()
        val topHits = mutableListOf<HybridSearchResult>()

        // 1. Relevant code.
        val semantic = semanticSearch
        if (semantic != null) {
            val hybrid = cancellable {
                semantic.hybridSearch(query, (resolution as? ScopeResolution.SingleProject)?.directory?.id, 6)
            }
            val hits = hybrid?.results.orEmpty()
            topHits.addAll(hits)
            if (hits.isNotEmpty()) {
                // A null provider id marks the results as text-only, and the heading says so.
                val embedded = hybrid?.semanticProviderId != null
                val body = buildString {
                    appendLine("## Relevant code (${if (embedded) "semantic+text" else "text-only"})")
                    for (hit in hits) {
                        val loc = if (hit.startLine != null) "${hit.relativePath}:${hit.startLine}" else hit.relativePath
                        appendLine("- `$loc` [${hit.matchType.name.lowercase()}]")
                        val snippet = hit.snippet
                        if (!snippet.isNullOrBlank()) {
                            // Only the first non-blank line is shown, trimmed and capped at 160
                            // chars. An all-blank snippet can't reach here because of the
                            // isNullOrBlank check.
                            val firstLine = snippet.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
                            appendLine("  " + (firstLine ?: snippet).take(160))
                        }
                        hitFiles += hit.relativePath
                    }
                }.trimEnd()
                // The section shares are 0.25 + 0.20 + 0.20 (symbols, up to two) + 0.20 + 0.15,
                // which sum to the whole budget. At the default 8,000 that is 2,000 / 1,600 /
                // 1,600 / 1,600 / 1,200 tokens. The header comes on top of that, so the final trim
                // can still cut.
                sections += trimToTokens(body, (budget * 0.25).toInt())
            }
        }

        // 2. Symbols + blast radius.
        // Identifiers named in the query come first, then the symbols enclosing the top hits.
        val idents = CONTEXT_IDENTIFIER.findAll(query)
            .map { it.value }
            .distinct()
            .filter { it.looksLikeSymbol() }
            .take(4)
            .map { SymbolCandidate(name = it, via = null) }
            .toList()
        val lifted = enclosingSymbolsOf(topHits, max = MAX_ENCLOSING_CANDIDATES)
        // Query identifiers come before lifted symbols, so distinctBy keeps the identifier's entry
        // (via = null) when a name appears in both. Its heading then carries no "encloses top hit"
        // note.
        val symbols = (idents + lifted)
            .distinctBy { it.name }

        // At most two symbol sections; candidates that contribute nothing don't count.
        var shown = 0
        for (candidate in symbols) {
            // Only emitted sections are counted. Candidates skipped by `continue` below don't use
            // up one of the two slots, so a later candidate can still be shown.
            if (shown >= 2) break
            val symbol = candidate.name
            val ctx = cancellable { repository.getSymbolContext(symbol) } ?: continue
            // In a one-project pack, hide a symbol that doesn't touch this project at all.
            if (root != null && !ctx.touchesProject(root)) continue
            val callers = if (root != null) ctx.callers.filter { it.filePath.underRoot(root) } else ctx.callers
            val tests = if (root != null) ctx.tests.filter { it.filePath.underRoot(root) } else ctx.tests
            val defInScope = root == null || ctx.definitionFilePath.orEmpty().underRoot(root)
            // Callees hang off the definition, so they are dropped together with it when the
            // definition lies outside the project.
            val callees = if (defInScope) ctx.callees else emptyList()
            val hasDefinition = ctx.definitionChunk != null && defInScope
            // A symbol with only a blast-radius rollup is skipped; the rollup alone is not enough
            // to earn a section.
            if (!hasDefinition && callers.isEmpty() && callees.isEmpty()) continue
            val impact = cancellable { repository.analyzeImpact(symbol) }
            val body = buildString {
                val lifteeNote = candidate.via?.let { " — encloses top hit `$it`" }.orEmpty()
                appendLine("## Symbol `$symbol`$lifteeNote")
                if (hasDefinition) {
                    ctx.definitionChunk?.let { def ->
                        val loc = ctx.definitionFilePath?.let { " — $it:${def.startLine}-${def.endLine}" }.orEmpty()
                        appendLine("defined$loc")
                        appendLine("```")
                        appendLine(def.content.take(1_200))
                        appendLine("```")
                    }
                }
                if (callers.isNotEmpty()) {
                    appendLine("Called from:")
                    callers.take(6).forEach { caller ->
                        appendLine("- ${caller.relativePath}:${caller.lineNumber}")
                    }
                }
                if (callees.isNotEmpty()) {
                    // What the symbol calls.
                    appendLine(
                        "Calls: " + callees.take(8).joinToString(", ") { "${it.kind} `${it.name}`" },
                    )
                }
                if (tests.isNotEmpty()) {
                    appendLine("Tested by: " + tests.take(5).joinToString(", ") { it.relativePath })
                }
                if (impact != null) {
                    // The rollup is not narrowed to the project; say so when the pack is.
                    val span = if (root != null) " (counted index-wide)" else ""
                    appendLine(
                        "Blast radius: ${impact.directReferences} refs · ${impact.directCallers} callers · " +
                            "${impact.fileReferences} files · risk ${impact.riskLevel}$span",
                    )
                }
            }.trimEnd()
            sections += trimToTokens(body, (budget * 0.20).toInt())
            shown++
        }

        // 3. Design decisions that touched the top hit's file.
        val topFile = hitFiles.firstOrNull()
        if (topFile != null) {
            val decisions = cancellable { decisionsForPath(topFile, 4) }
            if (!decisions.isNullOrBlank()) {
                sections += trimToTokens(decisions.trimEnd(), (budget * 0.20).toInt())
            }
        }

        // 4. Staged changes — only when there is exactly one project to read them from.
        val runner = processRunner
        if (includeDiff && runner != null && runner.isSupported() && root != null) {
            val result = cancellable { runner.executeArgv(listOf("git", "diff", "--cached", "--stat"), root) }
            // A non-zero exit, such as when the root is not a git repository, or a failed run
            // yields no section.
            val diff = result?.takeIf { it.exitCode == 0 }?.stdout?.trim()
            if (!diff.isNullOrBlank()) {
                sections += trimToTokens(
                    "## Staged changes (git diff --cached)\n$diff",
                    (budget * 0.15).toInt(),
                )
            }
        }

        if (sections.isEmpty()) {
            // This message, the empty-index message and unknownScopeMessage all start with the
            // NO_CONTEXT_PREFIX text; keep them in step with that constant.
            return "No context found for '$query' in ${resolution.describe()}. Nothing in the local " +
                "index matched — read that as \"no match in the index\", NOT as \"not present\". " +
                "Verify with `search_in_file` / `read_file`, or index the project first."
        }

        val header = buildString {
            appendLine("# Context pack — \"$query\"")
            appendLine("_Scope: ${resolution.describe()}._")
            append(
                "_Fused local grounding (code · symbols+blast-radius · design decisions · staged diff), " +
                    "~$budget-token budget. Assembled on-device — nothing left the machine._",
            )
        }
        val combined = (listOf(header) + sections).joinToString("\n\n")
        // This trim cuts from the tail, so the staged diff, as the last section, is what gets lost
        // first when the header plus the sections run over.
        return trimToTokens(combined, budget)
    }

    // -------------------------------------------------------------------------------------------
    // Scope resolution
    // -------------------------------------------------------------------------------------------

    private suspend fun resolveScope(scope: PackScope): ScopeResolution {
        val dirs = cancellable { repository.fetchAllDirectories() }.orEmpty()
        if (dirs.isEmpty()) {
            return ScopeResolution.Unresolved(
                "No context found: no directories are indexed on this machine, so there is nothing " +
                    "to ground against. Index a project first; until then treat every index-backed " +
                    "answer as \"not indexed\", NEVER as \"not present\".",
            )
        }
        return when (scope) {
            is PackScope.AllProjects -> dirs.singleOrNull()?.let {
                ScopeResolution.SingleProject(it, suffix = " — the only indexed project")
            } ?: ScopeResolution.Everything(dirs.size)

            is PackScope.ProjectId -> dirs.firstOrNull { it.id == scope.directoryId }
                ?.let { ScopeResolution.SingleProject(it) }
                ?: ScopeResolution.Unresolved(unknownScopeMessage("directory #${scope.directoryId}", dirs))

            is PackScope.Project -> matchProject(dirs, scope.nameOrPath)
                ?.let { ScopeResolution.SingleProject(it) }
                ?: ScopeResolution.Unresolved(unknownScopeMessage("'${scope.nameOrPath}'", dirs))
        }
    }

    private fun matchProject(dirs: List<IndexedDirectory>, nameOrPath: String): IndexedDirectory? {
        val needle = nameOrPath.trim()
        if (needle.isEmpty()) return null
        // Exact name wins over path matching (case-insensitive). Next comes the deepest indexed
        // root containing the input, then a segment-aligned path suffix.
        dirs.firstOrNull { it.name.equals(needle, ignoreCase = true) }?.let { return it }
        // A path inside an indexed root; the deepest root wins.
        dirs.filter { ProjectPaths.isSameOrInside(needle, it.path) }
            .maxByOrNull { ProjectPaths.canonical(it.path).length }
            ?.let { return it }
        // Otherwise a root whose path ends with the input on a segment boundary.
        return dirs.firstOrNull { ProjectPaths.endsWithSegments(it.path, needle) }
    }

    private fun unknownScopeMessage(requested: String, dirs: List<IndexedDirectory>): String =
        "No context found: $requested is not an indexed project, so this pack has no scope to " +
            "ground in. Indexed projects: " +
            dirs.take(MAX_LISTED_PROJECTS).joinToString(", ") { "`${it.name}`" } +
            (if (dirs.size > MAX_LISTED_PROJECTS) " (+${dirs.size - MAX_LISTED_PROJECTS} more)" else "") +
            ". Index it first, or pass one of those as `directory`."

    private fun String.underRoot(root: String): Boolean = ProjectPaths.isSameOrInside(this, root)

    /** True when anything the symbol touches (definition, a caller, a test) lives under [root]. */
    private fun SymbolContext.touchesProject(root: String): Boolean =
        definitionFilePath.orEmpty().underRoot(root) ||
            callers.any { it.filePath.underRoot(root) } ||
            tests.any { it.filePath.underRoot(root) }

    /**
     * One step up: map each top hit to the symbol whose line range encloses the hit's start line,
     * using the repository's file structure ([AppDataRepository.getFileStructure]). Deduped by
     * symbol name, bounded by [max].
     */
    private suspend fun enclosingSymbolsOf(hits: List<HybridSearchResult>, max: Int): List<SymbolCandidate> {
        if (max <= 0) return emptyList()
        val out = LinkedHashMap<String, SymbolCandidate>()
        for (hit in hits) {
            // The bound applies to distinct symbols; each hit still costs one file-structure
            // lookup until the bound is reached.
            if (out.size >= max) break
            val line = hit.startLine ?: continue
            val structure = cancellable { repository.getFileStructure(hit.fullPath) } ?: continue
            val enclosing = enclosingSymbolName(structure, line) ?: continue
            // When several hits share an enclosing symbol, the first (highest-ranked) hit is kept
            // as its `via`.
            out.getOrPut(enclosing) { SymbolCandidate(name = enclosing, via = "${hit.relativePath}:$line") }
        }
        return out.values.toList()
    }

    private data class SymbolCandidate(val name: String, val via: String?)

    // -------------------------------------------------------------------------------------------
    // Sections
    // -------------------------------------------------------------------------------------------

    /** Top commit-decisions touching [path] (kind=file → `touches` → kind=commit). */
    private suspend fun decisionsForPath(path: String, limit: Int): String? {
        /**
         * The file entity is matched by exact name. A path with no entity yields no decisions
         * section rather than an error.
         */
        val file = repository.findEntity(kind = "file", name = path) ?: return null
        /**
         * Only edges that point into the file count, so fromId is the commit side.
         */
        val touches = repository.relatedTo(file.id).filter { it.relation == "touches" && it.toId == file.id }
        if (touches.isEmpty()) return null
        /**
         * Commits beyond the first 5,000 are missing from this map. Touches pointing at them are
         * silently dropped by mapNotNull.
         */
        val commitById = repository.listEntities(kind = "commit", limit = 5_000).associateBy { it.id }
        val commits = touches
            .mapNotNull { commitById[it.fromId] }
            .sortedByDescending { it.updatedAt }
            .take(limit)
        if (commits.isEmpty()) return null
        return buildString {
            appendLine("## Design decisions touching `$path`")
            commits.forEach { commit ->
                val subject = commit.summary ?: "(no subject)"
                appendLine("- `${commit.name.take(8)}` — $subject")
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------------------------

    /** Run a lookup, treating any non-cancellation failure as "no data" so one miss never sinks a pack. */
    private suspend fun <T> cancellable(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        // Cancellation must propagate so a cancelled coroutine stops here. Swallowing it would
        // turn cancellation into "no data" and let the pack keep building.
        throw e
    } catch (_: Exception) {
        null
    }

    /** Cuts [text] to roughly [maxTokens] tokens, marking the cut; empty for a non-positive budget. */
    private fun trimToTokens(text: String, maxTokens: Int): String {
        if (maxTokens <= 0 || text.isEmpty()) return ""
        if (TokenEstimator.estimate(text) <= maxTokens) return text
        // The estimate check and the cut use different measures: the cut keeps maxTokens × 3.5
        // characters (2,000 tokens → 7,000 chars), at least one, then appends the marker. A
        // trimmed section can therefore slightly exceed its share.
        return text.take((maxTokens * CHARS_PER_TOKEN).toInt().coerceAtLeast(1)).trimEnd() +
            "\n…(trimmed to fit budget)"
    }

    private sealed interface ScopeResolution {
        fun describe(): String

        data class SingleProject(val directory: IndexedDirectory, val suffix: String = "") : ScopeResolution {
            override fun describe(): String = "project `${directory.name}` (${directory.path})$suffix"
        }

        data class Everything(val count: Int) : ScopeResolution {
            override fun describe(): String =
                "**all $count indexed projects** — no single project was requested, so hits may span repos"
        }

        data class Unresolved(val message: String) : ScopeResolution {
            override fun describe(): String = "no project scope"
        }
    }

    companion object {
        /** Default ceiling in chars/3.5 tokens. */
        const val DEFAULT_BUDGET = 8_000

        /** Hard floor/ceiling on the requested token budget — a guardrail; output is bounded regardless. */
        const val MIN_BUDGET = 1_000
        const val MAX_BUDGET = 16_000

        /** Max distinct enclosing symbols lifted from the top hits (one-step-up). */
        private const val MAX_ENCLOSING_CANDIDATES = 4
        private const val MAX_LISTED_PROJECTS = 12
        private const val CHARS_PER_TOKEN = 3.5

        /** Prefix of the refusal and "nothing found" messages. */
        const val NO_CONTEXT_PREFIX = "No context found"

        /**
         * A match is 3..128 characters long (one leading char plus 2..127 more). looksLikeSymbol
         * caps length at 127, so a 128-char match is rejected.
         */
        private val CONTEXT_IDENTIFIER = Regex("[A-Za-z_][A-Za-z0-9_]{2,127}")

        /**
         * True when [this] identifier looks like a code *symbol* (it has an underscore or an inner
         * capital) rather than a plain word.
         */
        private fun String.looksLikeSymbol(): Boolean {
            if (this.length !in 3..127) return false
            if ('_' in this) return true
            // An inner capital counts, a leading one doesn't: "getUser" passes, "Widget" fails,
            // and "user_id" passed above via its underscore.
            return drop(1).any { it.isUpperCase() }
        }
    }
}
