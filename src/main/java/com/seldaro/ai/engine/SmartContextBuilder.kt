/*
 * Assembles ranked code-context snippets around a cursor for completion, plus a lighter file
 * summary for chat, from symbols, imports, parent types, call edges and references that the
 * repository already holds. buildContext gathers candidates tier by tier against a running
 * TokenEstimator budget, then re-ranks them with additive boosts and penalties and trims them
 * greedily by count and two character-based token estimates. Two pieces of shared mutable state
 * live on the instance: a bounded recent-files deque and an LRU map from symbol name to declaring
 * file paths, each guarded by its own Mutex. Within buildContext, files resolved from the current
 * file's import lines are recorded as recent before the recent-file snapshot is taken, so those
 * files also receive the recent-file boost in that same call.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.Symbol
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds per-instance caches that persist across calls, so one builder should be reused rather than
 * created per request if recent-file ranking and symbol lookups are to carry over.
 */
class SmartContextBuilder(
    private val repository: AppDataRepository,
) {
    /**
     * Ordered oldest to newest, holding at most MAX_RECENT_FILES distinct paths; only
     * recordFileAccess mutates it.
     */
    private val recentFiles = ArrayDeque<String>(MAX_RECENT_FILES)
    /**
     * ArrayDeque is not synchronized, and suspending callers can interleave, so every read and
     * write of recentFiles goes through this lock.
     */
    private val recentFilesMutex = Mutex()
    /**
     * Insertion order doubles as recency order: a hit is removed and reinserted at the end, and
     * eviction drops the first key. This gives least-recently-used eviction at
     * SYMBOL_FILE_CACHE_MAX entries.
     */
    private val symbolFileCache = LinkedHashMap<String, List<String>>()

    private val symbolFileCacheMutex = Mutex()

    /**
     * Moves a path to the newest end. Removing it first keeps entries unique. A path already
     * present drops the size to 19, so nothing is evicted; a new path arriving with 20 entries
     * evicts the oldest.
     */
    suspend fun recordFileAccess(filePath: String) {
        recentFilesMutex.withLock {
            recentFiles.remove(filePath)
            if (recentFiles.size >= MAX_RECENT_FILES) recentFiles.removeFirst()
            recentFiles.addLast(filePath)
        }
    }

    /**
     * Copies the newest `count` paths while holding the lock, so the caller gets a stable set even
     * if other coroutines record accesses afterwards.
     */
    internal suspend fun recentFilesTailSnapshot(count: Int): Set<String> =
        recentFilesMutex.withLock { recentFiles.takeLast(count).toSet() }

    /**
     * Gathers context snippets for the cursor position tier by tier. Each tier is
     * only consulted while at least [minCandidateTokens] of [maxTokenBudget] remain;
     * the gathered snippets are then re-ranked and trimmed to the budgets.
     */
    @Suppress("LongParameterList")
    suspend fun buildContext(
        filePath: String,
        cursorLine: Int,
        prefix: String = "",
        maxSnippets: Int = 5,
        maxTokenBudget: Int = 256,
        maxContextTokens: Int = 2048,
        minCandidateTokens: Int = MIN_CANDIDATE_TOKENS_DEFAULT,
    ): List<ContextSnippet> {
        // An unindexed path produces no context at all, not even from other files.
        val file = repository.fetchFileByPath(filePath) ?: return emptyList()
        val symbols = repository.symbolsForFile(file.id)
        val candidates = mutableListOf<ContextSnippet>()
        // Spent in TokenEstimator units during gathering only; trimToBudget later re-checks the
        // same maxTokenBudget with its own character-based estimate.
        var remainingBudget = maxTokenBudget

        // Returns false to halt the gather phase (insufficient budget). A candidate
        // that exceeds the remaining budget is dropped; smaller candidates in later
        // tiers may still fit.
        fun tryAccept(snippet: ContextSnippet): Boolean {
            // Once the budget falls below the minimum, every later call returns false, which makes
            // acceptAll stop and the guards before each tier skip that tier.
            if (remainingBudget < minCandidateTokens) return false
            val tokens = TokenEstimator.estimate(snippet.content)
            return when {
                tokens <= remainingBudget -> {
                    candidates.add(snippet)
                    remainingBudget -= tokens
                    true
                }
                remainingBudget >= minCandidateTokens -> {
                    // An oversized candidate is cut to its longest fitting prefix instead of being
                    // skipped. For example, with 250 tokens left and a 400-token snippet, about
                    // 250 tokens are kept, and the next call usually finds less than 200 left and
                    // halts. The re-estimate guards against a blank or still-too-large trim.
                    val trimmed = trimContentToTokens(snippet.content, remainingBudget)
                    if (trimmed.isNotBlank() && TokenEstimator.estimate(trimmed) <= remainingBudget) {
                        candidates.add(snippet.copy(content = trimmed))
                        remainingBudget -= TokenEstimator.estimate(trimmed)
                        // remainingBudget has already been reduced here, so the logged second
                        // number is what is left after this snippet.
                        Logger.d(LOG_TAG, "Trimmed candidate ${snippet.symbolName} to fit token budget (" +
                            "${TokenEstimator.estimate(trimmed)}/${remainingBudget} remaining)",
                        )
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }

        // Stops at the first rejection, which skips the rest of this list, but later tiers still
        // run their own budget check.
        fun acceptAll(snippets: List<ContextSnippet>) {
            for (snippet in snippets) {
                if (!tryAccept(snippet)) {
                    Logger.d(LOG_TAG, "Token budget exhausted before snippet ${snippet.symbolName}; " +
                        "stopping gather phase (${remainingBudget} tokens left, min=$minCandidateTokens)",
                    )
                    return
                }
            }
        }

        // tier 1: enclosing scope
        val enclosingSymbol = findEnclosingSymbol(symbols, cursorLine)
        // The boolean result is ignored because tier 1 is the first candidate; a symbol with no
        // stored signature contributes nothing.
        enclosingSymbol?.signature?.let { sig ->
            tryAccept(ContextSnippet(filePath, sig, enclosingSymbol.name, SCORE_ENCLOSING_SCOPE))
        }

        // These are the indexed FileImport rows, separate from the raw import lines parsed from
        // file content further down.
        val imports = repository.getImportsForFile(file.id)
        if (remainingBudget >= minCandidateTokens) {
            acceptAll(resolveImportedDefinitions(imports, filePath))
        }

        // tier 2: parent types (only if enclosing symbol is in a class)
        if (enclosingSymbol != null && remainingBudget >= minCandidateTokens) {
            val enclosingClass = findEnclosingClass(symbols, cursorLine)
            if (enclosingClass != null) {
                acceptAll(resolveParentTypeSignatures(enclosingClass.name, filePath))
            }
        }

        // tier 3: called functions (requires call graph data)
        if (enclosingSymbol != null && remainingBudget >= minCandidateTokens) {
            acceptAll(resolveCalleeSignatures(enclosingSymbol, filePath))
        }

        // tier 4: cross-file references (lowest priority, excluding the current file)
        if (enclosingSymbol != null && remainingBudget >= minCandidateTokens) {
            acceptAll(resolveCrossReferences(enclosingSymbol.name, filePath))
        }

        // Build imported-file-path set once from file.content and add to recent files.
        // importedFilePaths is reused in reRankSnippets.
        val importedFilePaths: Set<String> = file.content?.let { content ->
            resolveImportsToFiles(content, filePath).toHashSet()
        }.orEmpty()
        // Must run before the snapshot on the next lines, which is what lets imported files count
        // as recent in this same ranking. When there are more than 20 imported files, only the
        // last 20 remain in the deque.
        importedFilePaths.forEach { recordFileAccess(it) }

        // Takes the last word run of the typed prefix; for "val x = repo.fetch" this is "fetch",
        // which boosts any snippet whose text contains it.
        val prefixSymbol = extractLastIdentifier(prefix)
        val recentSnapshot = recentFilesTailSnapshot(RECENT_FILES_TAIL)
        val ranked = reRankSnippets(candidates, filePath, importedFilePaths, prefixSymbol, recentSnapshot)
        return trimToBudget(ranked, maxSnippets, maxTokenBudget, maxContextTokens)
    }

    // -------- chat context --------

    suspend fun buildChatContext(filePath: String, selectedLines: IntRange?): ChatContext {
        val file = repository.fetchFileByPath(filePath)
        // A path without '/' is used whole as the file name.
        val fileName = filePath.substringAfterLast('/')
        if (file == null) {
            // Without an indexed file, the language is guessed from the extension and everything
            // else is empty.
            return ChatContext(inferLanguageFromExtension(fileName), fileName, emptyList(), null, emptyList())
        }
        val symbols = repository.symbolsForFile(file.id)
        val imports = repository.getImportsForFile(file.id)
        val filteredSymbols = if (selectedLines != null) {
            // Keeps symbols whose span overlaps the selection, with a missing endLine treated as a
            // one-line span. For a selection of 10..20, a symbol at 5..12 is kept and one at
            // 21..30 is not; symbols without a line number are dropped.
            symbols.filter { it.lineNumber != null && it.lineNumber <= selectedLines.last && (it.endLine ?: it.lineNumber) >= selectedLines.first }
        } else {
            symbols
        }
        // The excerpt is built only when there is both a selection and stored content.
        val excerpt = if (selectedLines != null && file.content != null) extractLines(file.content, selectedLines) else null
        return ChatContext(
            fileLanguage = file.language ?: inferLanguageFromExtension(fileName),
            fileName = fileName,
            symbolsInScope = filteredSymbols.map { it.name },
            selectedCode = excerpt,
            imports = imports.map { it.importedName },
        )
    }

    // -------- helpers --------

    private suspend fun resolveImportsToFiles(fileContent: String, currentFilePath: String): List<String> {
        // A coarse line filter; the regexes below decide which lines actually resolve.
        val importLines = fileContent.lines().filter { line ->
            val t = line.trimStart()
            t.startsWith("import ") || t.startsWith("from ") || t.contains("require(") || t.startsWith("use ")
        }
        val resolved = mutableListOf<String>()
        for (line in importLines) {
            // Counted before de-duplication, so repeated hits on the same file still use up slots.
            if (resolved.size >= MAX_RESOLVED_IMPORTS) break
            val t = line.trim()
            // Java/Kotlin: "import com.example.MyClass" → search by last segment, prefer matching path
            val javaMatch = Regex("^import\\s+([\\w.]+)\\s*;?$").find(t)
            if (javaMatch != null) {
                val fqn = javaMatch.groupValues[1]
                val shortName = fqn.substringAfterLast('.')
                // For "import com.a.Foo", shortName is "Foo" and packagePath is "com/a/Foo.kt". A
                // candidate ending with that path, or containing "com/a/Foo", is preferred;
                // otherwise the first declaring file is used.
                val packagePath = fqn.replace('.', '/') + ".kt"
                val candidates = findFilesDeclaringSymbol(shortName).filter { it != currentFilePath }
                val preferred = candidates.firstOrNull { it.endsWith(packagePath) || it.contains(fqn.replace('.', '/')) }
                    ?: candidates.firstOrNull()
                // continue skips the remaining patterns once a file is found; a Java-style line
                // that finds no file is still tried against them.
                if (preferred != null) { resolved.add(preferred); continue }
            }
            // Python: "from module import symbol"
            val fromMatch = Regex("^from\\s+([\\w.]+)\\s+import\\s+([\\w,\\s*]+)").find(t)
            if (fromMatch != null) {
                // Only the first listed name is looked up, so "from m import a, b" searches for
                // "a"; star imports are skipped.
                val firstSymbol = fromMatch.groupValues[2].split(',').firstOrNull()?.trim() ?: ""
                if (firstSymbol.isNotEmpty() && firstSymbol != "*") {
                    val candidates = findFilesDeclaringSymbol(firstSymbol).filter { it != currentFilePath }
                    if (candidates.isNotEmpty()) { resolved.add(candidates.first()); continue }
                }
            }
            // JS/TS require or ESM: extract last meaningful path segment
            val reqMatch = Regex("require\\([\"']([\\w./\\-@]+)[\"']\\)").find(t)
                ?: Regex("from\\s+[\"']([\\w./\\-@]+)[\"']").find(t)
            if (reqMatch != null) {
                val modulePath = reqMatch.groupValues[1]
                val moduleName = modulePath.substringAfterLast('/').takeIf { it.isNotEmpty() }
                if (moduleName != null) {
                    val candidates = findFilesDeclaringSymbol(moduleName).filter { it != currentFilePath }
                    if (candidates.isNotEmpty()) { resolved.add(candidates.first()); continue }
                }
            }
            // Rust: "use crate::module::Symbol"
            val useMatch = Regex("^use\\s+([\\w:]+)").find(t)
            if (useMatch != null) {
                // Turns "crate::module::Symbol" into "Symbol". A grouped import such as "use
                // std::{a, b}" stops matching at '{', leaving an empty last segment, so nothing is
                // looked up.
                val lastSeg = useMatch.groupValues[1].substringAfterLast(':')
                if (lastSeg.isNotEmpty()) {
                    val candidates = findFilesDeclaringSymbol(lastSeg).filter { it != currentFilePath }
                    if (candidates.isNotEmpty()) { resolved.add(candidates.first()); continue }
                }
            }
        }
        // Keeps first-occurrence order while removing repeats.
        return resolved.distinct()
    }

    internal suspend fun findFilesDeclaringSymbol(name: String): List<String> {
        if (name.isBlank()) return emptyList()
        // On a hit, the remove-and-reinsert refreshes recency and the cached list is returned
        // directly. Empty lists are cached too, so a name with no declarations is not searched
        // again until it is evicted.
        symbolFileCacheMutex.withLock { symbolFileCache.remove(name)?.also { symbolFileCache[name] = it } }?.let { return it }
        // The search runs outside the lock. Two concurrent misses for one name may both search,
        // and the later write simply replaces the earlier one.
        val paths = searchSymbolsExact(name).map { it.fullPath }.distinct()
        symbolFileCacheMutex.withLock {
            // Removing before putting matters because putting to an existing key in a
            // LinkedHashMap keeps its old position, which would defeat the recency order.
            symbolFileCache.remove(name)
            symbolFileCache[name] = paths
            while (symbolFileCache.size > SYMBOL_FILE_CACHE_MAX) symbolFileCache.remove(symbolFileCache.keys.first())
        }
        return paths
    }

    private suspend fun searchSymbolsExact(name: String, kind: String? = null): List<SymbolSearchResult> {
        if (name.isBlank()) return emptyList()
        // Only results within the first SYMBOL_SEARCH_HARD_CAP rows returned by the repository are
        // seen, and the filter keeps exact, case-sensitive name matches.
        return repository.searchSymbols(name, kind, null, SYMBOL_SEARCH_HARD_CAP.toLong()).filter { it.name == name }
    }

    private fun findEnclosingSymbol(symbols: List<Symbol>, cursorLine: Int): Symbol? =
        symbols
            .filter { it.lineNumber != null && it.lineNumber <= cursorLine && cursorLine <= (it.endLine ?: it.lineNumber) }
            .minByOrNull { (it.endLine ?: it.lineNumber ?: 0) - (it.lineNumber ?: 0) }

    /**
     * The same innermost-span rule, restricted to kinds listed in CLASS_LIKE_KINDS, which are
     * compared as exact strings.
     */
    private fun findEnclosingClass(symbols: List<Symbol>, cursorLine: Int): Symbol? =
        symbols
            .filter {
                it.kind in CLASS_LIKE_KINDS &&
                    it.lineNumber != null &&
                    it.lineNumber <= cursorLine &&
                    cursorLine <= (it.endLine ?: it.lineNumber)
            }
            .minByOrNull { (it.endLine ?: it.lineNumber ?: 0) - (it.lineNumber ?: 0) }

    private suspend fun resolveImportedDefinitions(imports: List<FileImport>, currentFilePath: String): List<ContextSnippet> =
        imports.mapNotNull { imp ->
            val simpleName = imp.importedName.substringAfterLast('.')
            // Only the first exact match is considered. If that match lies in the current file,
            // the import yields nothing even when other files declare the same name. A result with
            // no signature gets a "// kind name" placeholder.
            searchSymbolsExact(simpleName).firstOrNull()?.takeIf { it.fullPath != currentFilePath }?.let { result ->
                ContextSnippet(result.fullPath, result.signature ?: "// ${result.kind} ${result.name}", result.name, SCORE_IMPORTED_DEFINITION)
            }
        }

    private suspend fun resolveParentTypeSignatures(className: String, currentFilePath: String): List<ContextSnippet> =
        repository.getParentsOfType(className).flatMap { parent ->
            val parentChunk = repository.getChunkBySymbolName(parent.parentName)
            if (parentChunk.isNotEmpty()) {
                listOf(ContextSnippet(parent.filePath ?: currentFilePath, extractSignatureFromChunk(parentChunk.first()), parent.parentName, SCORE_PARENT_TYPE))
            } else {
                searchSymbolsExact(parent.parentName).firstOrNull()?.let { result ->
                    listOf(ContextSnippet(result.fullPath, result.signature ?: "// ${result.kind} ${result.name}", result.name, SCORE_PARENT_TYPE))
                }.orEmpty()
            }
        }

    private suspend fun resolveCalleeSignatures(callerSymbol: Symbol, currentFilePath: String): List<ContextSnippet> {
        val callees = repository.getCalleesForSymbol(callerSymbol.id)
        // Callees are de-duplicated by name with the first kept. A callee with a recorded
        // signature is accepted even from the current file, while the search fallback excludes the
        // current file.
        return callees
            .distinctBy { it.symbolName }
            .mapNotNull { callee ->
                if (callee.signature != null) {
                    ContextSnippet(callee.filePath, callee.signature, callee.symbolName, SCORE_CALLED_FUNCTION)
                } else {
                    searchSymbolsExact(callee.symbolName).firstOrNull()
                        ?.takeIf { it.fullPath != currentFilePath }
                        ?.let { result ->
                            ContextSnippet(result.fullPath, result.signature ?: "// ${result.kind} ${result.name}", result.name, SCORE_CALLED_FUNCTION)
                        }
                }
            }
    }

    private suspend fun resolveCrossReferences(symbolName: String, currentFilePath: String): List<ContextSnippet> {
        val refs = repository.findReferencesForSymbolName(symbolName)
        // The filter excludes null contexts, so the later non-null assertion holds. At most
        // MAX_CROSS_REFERENCES are kept, in repository order.
        return refs
            .filter { it.filePath != currentFilePath && it.context != null }
            .take(MAX_CROSS_REFERENCES)
            .map { ContextSnippet(it.filePath, it.context!!.trim(), it.symbolName, SCORE_CROSS_REFERENCE) }
    }

    /**
     * @param importedFilePaths Pre-computed from file.content at the call site, so the
     * same set is used for recordFileAccess and snippet scoring.
     */
    private fun reRankSnippets(
        candidates: List<ContextSnippet>,
        currentFilePath: String,
        importedFilePaths: Set<String>,
        prefixSymbol: String?,
        recentFilesSnapshot: Set<String>,
    ): List<ContextSnippet> {
        // A path without '/' is its own "directory", so two slash-free paths count as the same
        // package only when they are identical.
        val currentDir = currentFilePath.substringBeforeLast('/')
        return candidates.map { snippet ->
            var bonus = 0f
            if (snippet.filePath in importedFilePaths) bonus += BOOST_IMPORTED_FILE
            if (prefixSymbol != null && prefixSymbol.isNotBlank() && snippet.content.contains(prefixSymbol)) bonus += BOOST_CURSOR_SYMBOL
            if (isTestFile(snippet.filePath)) bonus -= PENALTY_TEST_FILE
            val snippetDir = snippet.filePath.substringBeforeLast('/')
            if (snippetDir == currentDir) bonus += BOOST_SAME_PACKAGE
            if (snippet.filePath in recentFilesSnapshot) bonus += BOOST_RECENT_FILE
            // Boosts add up and are capped only at 1. For example, an imported definition at 0.8
            // in an imported file in the same directory gets 0.8 + 0.3 + 0.25, capped to 1.0. A
            // cross-reference at 0.5 in a test file drops to 0.4, with no lower bound.
            if (bonus != 0f) snippet.copy(relevanceScore = (snippet.relevanceScore + bonus).coerceAtMost(1f)) else snippet
        }
    }

    /**
     * Greedy by score after de-duplication. A snippet that does not fit is skipped, but smaller
     * ones after it can still be taken, and the loop ends once maxSnippets are selected.
     */
    private fun trimToBudget(
        candidates: List<ContextSnippet>,
        maxSnippets: Int,
        maxTokenBudget: Int,
        maxContextTokens: Int = 2048,
    ): List<ContextSnippet> {
        // Deduplicate by (filePath, symbolName) keeping the highest-scoring snippet
        val deduped = candidates
            .groupBy { it.filePath to it.symbolName }
            .map { (_, group) -> group.maxBy { it.relevanceScore } }
            .sortedByDescending { it.relevanceScore }
        val result = mutableListOf<ContextSnippet>()
        var tokensLeft = maxTokenBudget
        var contextTokensLeft = maxContextTokens
        for (snippet in deduped) {
            if (result.size >= maxSnippets) break
            val cost = estimateTokens(snippet.content)
            // Two estimates are checked together. A 300-character snippet costs (300 + 3) / 4 = 75
            // against maxTokenBudget and (300 + 2) / 3 = 100 against maxContextTokens.
            val contextCost = estimateContextTokens(snippet.content)
            if (cost <= tokensLeft && contextCost <= contextTokensLeft) {
                tokensLeft -= cost
                contextTokensLeft -= contextCost
                result.add(snippet)
            }
        }
        return result
    }

    companion object {
        private const val LOG_TAG = "SmartContextBuilder"

        /** Default minimum budget to continue gathering when [buildContext] is called without an override. */
        const val MIN_CANDIDATE_TOKENS_DEFAULT = 200

        /**
         * Public because it bounds recentFiles, which recordFileAccess callers fill.
         */
        const val MAX_RECENT_FILES = 20
        private const val RECENT_FILES_TAIL = 5
        private const val MAX_RESOLVED_IMPORTS = 10
        private const val MAX_CROSS_REFERENCES = 3
        private const val SYMBOL_FILE_CACHE_MAX = 256
        private const val SYMBOL_SEARCH_HARD_CAP = 200

        // Score adjustments applied when re-ranking snippets
        const val BOOST_IMPORTED_FILE = 0.3f
        /**
         * Additive adjustments applied in reRankSnippets; only the test-file value is subtracted.
         */
        const val BOOST_CURSOR_SYMBOL = 0.2f
        const val PENALTY_TEST_FILE = 0.1f
        const val BOOST_SAME_PACKAGE = 0.25f
        const val BOOST_RECENT_FILE = 0.15f

        // Confidence scores by source type
        const val SCORE_ENCLOSING_SCOPE = 1.0f      // enclosing function/class signature
        /**
         * Starting scores before re-ranking; the tier order in buildContext decides which
         * candidates get budget first, and these values only decide the final order.
         */
        const val SCORE_PARENT_TYPE = 0.9f           // parent class/interface
        const val SCORE_CALLED_FUNCTION = 0.7f       // called functions
        const val SCORE_IMPORTED_DEFINITION = 0.8f   // imported definitions
        const val SCORE_CROSS_REFERENCE = 0.5f       // cross-file references (lowest)

        private val CLASS_LIKE_KINDS = setOf(
            "class",
            "interface",
            "object",
            "enum",
            "struct",
            "protocol",
            "trait",
            "abstract_class",
        )

        /**
         * Looked up by the lowercased text after the last dot; ".h" is treated as C.
         */
        private val EXTENSION_TO_LANGUAGE = mapOf(
            "kt" to "kotlin",
            "kts" to "kotlin",
            "java" to "java",
            "swift" to "swift",
            "py" to "python",
            "js" to "javascript",
            "ts" to "typescript",
            "tsx" to "typescript",
            "jsx" to "javascript",
            "rs" to "rust",
            "go" to "go",
            "rb" to "ruby",
            "c" to "c",
            "cpp" to "cpp",
            "h" to "c",
            "hpp" to "cpp",
            "cs" to "csharp",
            "dart" to "dart",
            "m" to "objective-c",
            "mm" to "objective-c",
        )
    }

    /**
     * Copies lines up to and including the first one ending in "{", ";" or ")". For "fun f(", "
     * a: Int", "): Int {" all three lines are kept, since the first two end with none of those.
     * With no such line, the whole chunk is returned.
     */
    private fun extractSignatureFromChunk(chunk: CodeChunk): String {
        val lines = chunk.content.lines()
        if (lines.isEmpty()) return chunk.content
        val sb = StringBuilder()
        for (line in lines) {
            sb.appendLine(line)
            val trimmed = line.trimEnd()
            if (trimmed.endsWith("{") || trimmed.endsWith(";") || trimmed.endsWith(")")) {
                break
            }
        }
        return sb.toString().trimEnd()
    }

    private fun extractLines(content: String, range: IntRange): String {
        val lines = content.lines()
        val safeStart = (range.first - 1).coerceIn(0, lines.lastIndex)
        val safeEnd = (range.last - 1).coerceIn(0, lines.lastIndex)
        return lines.subList(safeStart, safeEnd + 1).joinToString("\n")
    }

    /**
     * Rounds up, roughly four characters per token: 1 to 4 characters cost 1.
     */
    private fun estimateTokens(text: String): Int =
        (text.length + 3) / 4

    /**
     * Keeps the longest prefix of [content] that fits within [maxTokens] according
     * to [TokenEstimator]: whole-line prefixes are tried first, then a character
     * prefix found by binary search. Returns "" when [maxTokens] is not positive
     * or [content] is empty.
     */
    private fun trimContentToTokens(content: String, maxTokens: Int): String {
        if (maxTokens <= 0 || content.isEmpty()) return ""
        if (TokenEstimator.estimate(content) <= maxTokens) return content

        val lines = content.lines()
        // The full content is already known not to fit, yet the loop still starts from every line,
        // so the first fitting prefix it finds is the longest one.
        if (lines.size > 1) {
            // Longest whole-line prefix that fits.
            for (count in lines.size downTo 1) {
                val candidate = lines.subList(0, count).joinToString("\n")
                if (TokenEstimator.estimate(candidate) <= maxTokens) return candidate
            }
        }

        // No line prefix fits — fall back to character-level prefix search.
        var lo = 0
        var hi = content.length
        var best = ""
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val candidate = content.substring(0, mid)
            if (TokenEstimator.estimate(candidate) <= maxTokens) {
                best = candidate
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return best
    }

    /**
     * Rounds up at three characters per token, so it is always at least as high as estimateTokens
     * for the same text.
     */
    private fun estimateContextTokens(text: String): Int =
        (text.length + 2) / 3

    private fun isTestFile(filePath: String): Boolean {
        val normalized = filePath.lowercase()
        // Substring checks on the lowercased path mark a file as a test by directory names or by
        // "test." or "spec." anywhere in the path; the regex also matches names such as FooTest.kt
        // or BarSpec.js.
        return normalized.contains("/test/") ||
            normalized.contains("/tests/") ||
            normalized.contains("/spec/") ||
            normalized.contains("/specs/") ||
            normalized.contains("test.") ||
            normalized.contains("spec.") ||
            normalized.contains("Test.") ||
            Regex("(Test|Tests|Spec)\\.[\\w]+$").containsMatchIn(filePath)
    }

    /**
     * Returns the last run of word characters, so "repo.fetch(" gives "fetch". Text that is blank,
     * or has no word characters, gives null.
     */
    private fun extractLastIdentifier(text: String): String? {
        if (text.isBlank()) return null
        val tokens = Regex("\\w+").findAll(text).map { it.value }.toList()
        return tokens.lastOrNull()
    }

    /**
     * A name without a dot yields an empty extension and therefore null.
     */
    private fun inferLanguageFromExtension(fileName: String): String? {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return EXTENSION_TO_LANGUAGE[ext]
    }
}
