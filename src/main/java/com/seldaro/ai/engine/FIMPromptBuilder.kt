package com.seldaro.ai.engine

import kotlin.math.round

/**
 * Builds Fill-In-the-Middle (FIM) prompts for code completion models.
 *
 * It takes raw editor context (file content, cursor position, related code
 * snippets and file metadata) and assembles a prompt suitable for code
 * completion models such as Qwen2.5-Coder, DeepSeek-Coder, StarCoder and CodeLlama.
 *
 * ## FIM Token Formats
 *
 * Different model families use different sentinel tokens to delimit the prefix,
 * suffix, and completion middle:
 *
 * - **DeepSeek-Coder**: `<|fim_begin|>prefix<|fim_end|>suffix<|fim_middle|>`
 * - **Qwen2.5-Coder**: `<|fim_prefix|>prefix<|fim_suffix|>suffix<|fim_middle|>`
 * - **StarCoder**: `<fim_prefix>prefix<fim_suffix>suffix<fim_middle>`
 * - **CodeLlama**: `▁<PRE>prefix▁<SUF>suffix▁<MID>` (uses LLaMA control token format)
 * - **Generic**: `<|fim_prefix|>` / `<|fim_suffix|>` / `<|fim_middle|>`
 *
 * ## Context Budget
 *
 * Each region has its own token budget:
 *
 * 1. Prefix is trimmed from the start (oldest first)
 * 2. Suffix is trimmed from the end (farthest from cursor first)
 * 3. Context header snippets are appended by relevance score descending
 *    until the next one would exceed the header budget
 *
 * ## Single-Line vs Multi-Line Mode
 *
 * Single-line mode uses a smaller budget (512 prefix / 128 suffix / 128 context),
 * multi-line mode a larger one (2048 / 512 / 512).
 */
class FIMPromptBuilder {

    // ------------------------------------------------------------------
    // FIM Token Format Support
    // ------------------------------------------------------------------

    /**
     * Get the correct FIM token triplet for the given model family.
     *
     * This method handles tokenizer family differences where different model
     * families use different FIM token marker formats:
     * - DeepSeek-Coder: `<|fim_begin|>` / `<|fim_end|>` / `<|fim_middle|>`
     * - Qwen2.5-Coder: `<|fim_prefix|>` / `<|fim_suffix|>` / `<|fim_middle|>`
     * - StarCoder: `<fim_prefix>` / `<fim_suffix>` / `<fim_middle>`
     * - CodeLlama: `▁<PRE>` / `▁<SUF>` / `▁<MID>` (uses LLaMA control token format)
     *
     * @param modelId The model identifier (matched case-insensitively).
     * @return The [FimTokens] triplet for the model's FIM format.
     */
    fun getFimTokens(modelId: String): FimTokens {
        val id = modelId.lowercase()
        return when {
            // Checks run in order and match substrings, so an id containing both "deepseek" and
            // "qwen" gets DeepSeek tokens, and a name like "starcoder2" falls into the StarCoder
            // branch. Unmatched ids get the generic tokens, which equal Qwen's.
            id.contains("deepseek") -> FimTokens(
                prefix = "<|fim_begin|>",
                suffix = "<|fim_end|>",
                middle = "<|fim_middle|>"
            )
            id.contains("qwen2") || id.contains("qwen") -> FimTokens(
                prefix = "<|fim_prefix|>",
                suffix = "<|fim_suffix|>",
                middle = "<|fim_middle|>"
            )
            id.contains("starcoder") -> FimTokens(
                prefix = "<fim_prefix>",
                suffix = "<fim_suffix>",
                middle = "<fim_middle>"
            )
            id.contains("codellama") -> FimTokens(
                prefix = "▁<PRE>",
                suffix = "▁<SUF>",
                middle = "▁<MID>"
            )
            else -> FimTokens(
                prefix = "<|fim_prefix|>",
                suffix = "<|fim_suffix|>",
                middle = "<|fim_middle|>"
            )
        }
    }

    /**
     * Build an FIM prompt with character budget enforcement.
     *
     * If the complete prompt exceeds [maxContextChars], the prefix is truncated
     * from the start and the suffix is truncated from the end to fit.
     * The prefix budget is 4/5 and the suffix budget is the rest of the allocated space.
     *
     * @param prefix Code before the cursor.
     * @param suffix Code after the cursor.
     * @param modelId The model identifier for FIM token selection.
     * @param maxContextChars Maximum number of characters for the prompt.
     * @return A complete FIM-formatted prompt string.
     */
    fun buildWithBudget(
        prefix: String,
        suffix: String,
        modelId: String,
        maxContextChars: Int = 6000
    ): String {
        val fimTokens = getFimTokens(modelId)
        // Overhead is counted in characters, since this budget is in characters. With the Qwen
        // sentinels it is 14 + 14 + 14 = 42, so the default 6000 leaves 5958, giving a prefix of
        // 5958 * 4 / 5 = 4766 and a suffix of 1192.
        val tokenOverhead = fimTokens.prefix.length + fimTokens.suffix.length + fimTokens.middle.length
        // Clamping keeps both budgets non-negative, because take and takeLast throw on a negative
        // count. A budget of zero yields an empty prefix and suffix.
        val available = (maxContextChars - tokenOverhead).coerceAtLeast(0)
        val prefixBudget = available * 4 / 5
        val suffixBudget = available - prefixBudget

        // takeLast keeps the end of the prefix, the text nearest the cursor, and take on the next
        // line keeps the start of the suffix for the same reason. Either cut may fall mid-line.
        // This path never adds a context header.
        val truncatedPrefix = if (prefix.length > prefixBudget) prefix.takeLast(prefixBudget) else prefix
        val truncatedSuffix = if (suffix.length > suffixBudget) suffix.take(suffixBudget) else suffix

        return "${fimTokens.prefix}$truncatedPrefix${fimTokens.suffix}$truncatedSuffix${fimTokens.middle}"
    }

    companion object {
        /**
         * Approximate chars-per-token ratio used for budget estimation.
         */
        const val CHARS_PER_TOKEN = 4

        /**
         * Fraction of the budget allocated to the prefix region.
         */
        const val PREFIX_RATIO = 0.8

        /** Stop sequence for single-line completions. */
        const val SINGLE_LINE_STOP_SEQUENCE = "\n"

        /**
         * Mapping file extension to language identifier.
         * Used by [languageFromPath] to derive the language tag shown in context headers.
         */
        val EXTENSION_TO_LANGUAGE = mapOf(
            "kt" to "kotlin",
            "kts" to "kotlin",
            "java" to "java",
            "py" to "python",
            "ts" to "typescript",
            "tsx" to "typescript",
            "js" to "javascript",
            "jsx" to "javascript",
            "mjs" to "javascript",
            "swift" to "swift",
            "go" to "go",
            "rs" to "rust",
            "cpp" to "cpp",
            "cc" to "cpp",
            "cxx" to "cpp",
            "c" to "c",
            "cs" to "csharp",
            "rb" to "ruby",
            "php" to "php",
            "dart" to "dart",
            "scala" to "scala",
            "sh" to "shell",
            "bash" to "shell",
            "zsh" to "shell",
            "yaml" to "yaml",
            "yml" to "yaml",
            "json" to "json",
            "md" to "markdown",
            "sql" to "sql",
            "html" to "html",
            "htm" to "html",
            "css" to "css",
            "scss" to "css",
            "sass" to "css",
            "xml" to "xml",
            "toml" to "toml",
            "gradle" to "kotlin"
        )

        /** Special filenames that map to languages regardless of extension. */
        val FILENAME_LANG_MAP = mapOf(
            "Dockerfile" to "dockerfile",
            "dockerfile" to "dockerfile",
            "Containerfile" to "dockerfile",
            "Makefile" to "make",
            "makefile" to "make",
            "GNUmakefile" to "make",
            ".env" to "shell",
            "Gemfile" to "ruby",
            "Rakefile" to "ruby",
            "Procfile" to "shell",
            "Vagrantfile" to "ruby",
            "Brewfile" to "ruby",
            "Jenkinsfile" to "groovy",
            "CMakeLists.txt" to "cmake",
            "BUILD" to "starlark",
            "WORKSPACE" to "starlark"
        )

        /**
         * Determine the programming language tag for a file path.
         * Checks exact filename first, then extracts the file extension,
         * then falls back to "text" for unknown types.
         *
         * @param filePath Path to the file (extension or filename is extracted).
         * @return Language identifier string (e.g., "kotlin", "python", "text").
         */
        fun languageFromPath(filePath: String): String {
            // Extract filename without directory path
            val filename = filePath.substringAfterLast('/').substringAfterLast('\\')
            // Check exact filename match first (Dockerfile, Makefile, etc.)
            FILENAME_LANG_MAP[filename]?.let { return it }
            // Then extract file extension and look up
            val extension = filePath.substringAfterLast('.', "").lowercase()
            // The extension is taken from the whole path, so a dot only in a directory name yields
            // a string containing '/' that misses the map. A path with no dot gives "". Both cases
            // give "text". Extensions are lowercased, but the filename lookup above is
            // case-sensitive.
            return EXTENSION_TO_LANGUAGE[extension] ?: "text"
        }
    }

    // ------------------------------------------------------------------
    // Full prompt builder  (FIM mode)
    // ------------------------------------------------------------------

    /**
     * Build a complete FIM prompt from the given context components.
     *
     * The builder extracts prefix and suffix regions from [fileContent]
     * relative to the cursor position, prepends a header of related
     * [ContextSnippet]s, and formats everything according to
     * the model family's FIM token convention.
     *
     * @param filePath Absolute or relative path to the file being edited.
     * @param fileContent Full content of the file.
     * @param cursorLine Zero-based line number of the cursor.
     * @param cursorCol Zero-based column of the cursor within [cursorLine].
     * @param relatedContext List of relevant code snippets.
     * @param modelId The model identifier for FIM token selection.
     * @param maxPrefixTokens Maximum tokens for the prefix region.
     * @param maxSuffixTokens Maximum tokens for the suffix region.
     * @param maxContextTokens Maximum tokens for the context header region.
     * @param forceSingleLine If non-null, overrides automatic single-vs-multi-line detection.
     * @return An [FIMPrompt] containing all prompt components.
     */
    fun buildFIMPrompt(
        filePath: String,
        fileContent: String,
        cursorLine: Int,
        cursorCol: Int,
        relatedContext: List<ContextSnippet> = emptyList(),
        modelId: String = "qwen2.5-coder",
        maxPrefixTokens: Int = 1024,
        maxSuffixTokens: Int = 256,
        maxContextTokens: Int = 256,
        forceSingleLine: Boolean? = null
    ): FIMPrompt {
        // lines() splits on \n, \r\n and \r, and the parts are rejoined with \n below, so CRLF
        // text comes back with LF endings. Empty content still yields one empty line.
        val lines = fileContent.lines()

        // ---- Determine single-line mode ----
        val clampedLine = cursorLine.coerceIn(0, (lines.size - 1).coerceAtLeast(0))
        val currentLine = lines.getOrElse(clampedLine) { "" }
        // A column past the line end is treated as the end of the line, so the substrings below
        // never throw.
        val clampedCol = cursorCol.coerceIn(0, currentLine.length)
        // forceSingleLine only sets the flag on the result. The budgets and line limits used below
        // stay as passed in, unlike in the single- and multi-line wrappers.
        val isSingleLine = forceSingleLine ?: detectSingleLineMode(lines, clampedLine, clampedCol)

        // ---- Extract prefix & suffix ----
        val prefix = buildPrefix(lines, clampedLine, clampedCol, maxPrefixTokens)
        val suffix = buildSuffix(lines, clampedLine, clampedCol, maxSuffixTokens)

        // ---- Build context header ----
        val header = buildContextHeader(relatedContext, maxContextTokens, filePath)

        // ---- Assemble full FIM prompt ----
        val fimTokens = getFimTokens(modelId)
        // The context header goes inside the prefix region, after the prefix sentinel, so the
        // model reads the snippets as code before the cursor. Every family, DeepSeek included,
        // gets the same prefix, suffix, middle order.
        val fullPrompt = buildString {
            append(fimTokens.prefix)
            append(header)
            append(prefix)
            append(fimTokens.suffix)
            append(suffix)
            append(fimTokens.middle)
        }

        // The estimate counts the sentinel strings as plain characters at 4 per token.
        return FIMPrompt(
            prefix = prefix,
            suffix = suffix,
            contextHeader = header,
            fullPrompt = fullPrompt,
            estimatedTokens = estimateTokenCount(fullPrompt),
            isSingleLine = isSingleLine
        )
    }

    /**
     * Convenience wrapper for single-line completion (e.g., completing a
     * function argument, variable value, or short expression on one line).
     *
     * Uses a smaller token budget (512 prefix / 128 suffix / 128 context).
     *
     * @see buildFIMPrompt for parameter documentation.
     */
    fun buildSingleLinePrompt(
        filePath: String,
        fileContent: String,
        cursorLine: Int,
        cursorCol: Int,
        relatedContext: List<ContextSnippet> = emptyList(),
        modelId: String = "qwen2.5-coder",
        maxPrefixTokens: Int = 512,
        maxSuffixTokens: Int = 128,
        maxContextTokens: Int = 128
    ): FIMPrompt {
        val lines = fileContent.lines()
        val clampedLine = cursorLine.coerceIn(0, (lines.size - 1).coerceAtLeast(0))
        val currentLine = lines.getOrElse(clampedLine) { "" }
        val clampedCol = cursorCol.coerceIn(0, currentLine.length)

        // Both limits apply, whichever is smaller: 60 lines or 512 tokens (2048 characters) above,
        // and 30 lines or 128 tokens (512 characters) below.
        val prefix = buildPrefix(lines, clampedLine, clampedCol, maxPrefixTokens, maxLinesAbove = 60)
        val suffix = buildSuffix(lines, clampedLine, clampedCol, maxSuffixTokens, maxLinesBelow = 30)
        val header = buildContextHeader(relatedContext, maxContextTokens, filePath)

        val fimTokens = getFimTokens(modelId)
        val fullPrompt = buildString {
            append(fimTokens.prefix)
            append(header)
            append(prefix)
            append(fimTokens.suffix)
            append(suffix)
            append(fimTokens.middle)
        }

        // The flag is always true here, whatever detectSingleLineMode would return.
        return FIMPrompt(
            prefix = prefix,
            suffix = suffix,
            contextHeader = header,
            fullPrompt = fullPrompt,
            estimatedTokens = estimateTokenCount(fullPrompt),
            isSingleLine = true
        )
    }

    /**
     * Convenience wrapper for multi-line completion (e.g., completing a function
     * body, class method, or multi-statement block).
     *
     * Uses a larger token budget (2048 prefix / 512 suffix / 512 context).
     *
     * @see buildFIMPrompt for parameter documentation.
     */
    fun buildMultiLinePrompt(
        filePath: String,
        fileContent: String,
        cursorLine: Int,
        cursorCol: Int,
        relatedContext: List<ContextSnippet> = emptyList(),
        modelId: String = "qwen2.5-coder",
        maxPrefixTokens: Int = 2048,
        maxSuffixTokens: Int = 512,
        maxContextTokens: Int = 512
    ): FIMPrompt {
        val lines = fileContent.lines()
        val clampedLine = cursorLine.coerceIn(0, (lines.size - 1).coerceAtLeast(0))
        val currentLine = lines.getOrElse(clampedLine) { "" }
        val clampedCol = cursorCol.coerceIn(0, currentLine.length)

        // Both limits apply, whichever is smaller: 150 lines or 2048 tokens (8192 characters)
        // above, and 80 lines or 512 tokens (2048 characters) below.
        val prefix = buildPrefix(lines, clampedLine, clampedCol, maxPrefixTokens, maxLinesAbove = 150)
        val suffix = buildSuffix(lines, clampedLine, clampedCol, maxSuffixTokens, maxLinesBelow = 80)
        val header = buildContextHeader(relatedContext, maxContextTokens, filePath)

        val fimTokens = getFimTokens(modelId)
        val fullPrompt = buildString {
            append(fimTokens.prefix)
            append(header)
            append(prefix)
            append(fimTokens.suffix)
            append(suffix)
            append(fimTokens.middle)
        }

        // The flag is always false here.
        return FIMPrompt(
            prefix = prefix,
            suffix = suffix,
            contextHeader = header,
            fullPrompt = fullPrompt,
            estimatedTokens = estimateTokenCount(fullPrompt),
            isSingleLine = false
        )
    }

    // ------------------------------------------------------------------
    // Token estimation
    // ------------------------------------------------------------------

    /**
     * Rough token count using the CHARS_PER_TOKEN heuristic (4 chars = 1 token).
     *
     * This is an approximation -- actual token counts depend on the tokenizer
     * vocabulary and text content.
     *
     * @param text The input text to estimate tokens for.
     * @return Estimated token count (at least 1 for any non-empty input).
     */
    fun estimateTokenCount(text: String): Int {
        // Empty text costs 0 tokens. For example, "abcde" (5 characters) is (5 + 3) / 4 = 2
        // tokens.
        if (text.isEmpty()) return 0
        // Ceiling division: any non-empty input consumes at least 1 token
        return (text.length + CHARS_PER_TOKEN - 1) / CHARS_PER_TOKEN
    }

    // ------------------------------------------------------------------
    // Single-line mode detection
    // ------------------------------------------------------------------

    /**
     * Detect whether the cursor is in a context where only a single-line
     * completion is appropriate.
     *
     * Detection is based on the text after the cursor on the current line:
     * single-line mode is chosen when that text closes a paren or bracket
     * opened before the cursor, or when it contains a comma (the cursor sits
     * inside an argument list or collection literal).
     *
     * @param lines List of all lines in the file.
     * @param cursorLine Zero-based line number of the cursor.
     * @param cursorCol Zero-based column of the cursor within [cursorLine].
     * @return true if the cursor is in a single-line-appropriate position.
     */
    fun detectSingleLineMode(
        lines: List<String>,
        cursorLine: Int,
        cursorCol: Int
    ): Boolean {
        val line = lines.getOrElse(cursorLine) { "" }
        val afterCursor = line.substring(minOf(cursorCol, line.length))

        var parenDepth = 0
        var bracketDepth = 0
        // Only the net depth is kept. "foo(a|)" leaves ")" after the cursor, depth -1, so
        // single-line; ")(" nets to 0 and counts only if a comma is present. Parens and brackets
        // inside strings or comments count too, and braces are ignored.
        for (ch in afterCursor) {
            when (ch) {
                '(' -> parenDepth++
                ')' -> parenDepth--
                '[' -> bracketDepth++
                ']' -> bracketDepth--
            }
        }

        // A negative depth means the text after the cursor closes an enclosing paren/bracket
        val closesEnclosing = parenDepth < 0 || bracketDepth < 0
        // Any comma counts, including one inside a string literal or a trailing comment.
        val hasComma = afterCursor.contains(',')
        return closesEnclosing || hasComma
    }

    // ------------------------------------------------------------------
    // Internal prefix / suffix builders
    // ------------------------------------------------------------------

    /**
     * Build the prefix region from lines before the cursor.
     *
     * Takes up to [maxLinesAbove] lines of context above the cursor,
     * followed by the partial line text before the cursor column.
     * The result is truncated to fit within [maxTokens] from the start
     * (oldest content dropped first).
     *
     * @param lines All lines of the file.
     * @param cursorLine Zero-based cursor line.
     * @param cursorCol Zero-based cursor column.
     * @param maxTokens Token budget for the prefix.
     * @param maxLinesAbove Maximum number of complete lines to include.
     * @return The constructed prefix string.
     */
    internal fun buildPrefix(
        lines: List<String>,
        cursorLine: Int,
        cursorCol: Int,
        maxTokens: Int = 1024,
        maxLinesAbove: Int = 100
    ): String {
        val currentLine = lines.getOrElse(cursorLine) { "" }
        val textBeforeCursor = currentLine.substring(
            0,
            cursorCol.coerceIn(0, currentLine.length)
        )

        val startLine = (cursorLine - maxLinesAbove).coerceAtLeast(0)
        val linesAbove = if (cursorLine > startLine) {
            lines.subList(startLine, cursorLine).joinToString("\n")
        } else ""

        // The newline restores the break between the last full line and the partial cursor line.
        val raw = if (linesAbove.isNotEmpty()) "$linesAbove\n$textBeforeCursor"
        else textBeforeCursor

        // Cutting from the start drops the oldest lines and may leave a partial first line.
        return truncateToTokenBudget(raw, maxTokens, trimFromStart = true)
    }

    /**
     * Build the suffix region from the partial line after cursor
     * and lines below the cursor.
     *
     * Takes up to [maxLinesBelow] complete lines below the cursor,
     * prefixed with the text after the cursor on the cursor line.
     * The result is truncated to fit within [maxTokens] from the end
     * (farthest content dropped first).
     *
     * @param lines All lines of the file.
     * @param cursorLine Zero-based cursor line.
     * @param cursorCol Zero-based cursor column.
     * @param maxTokens Token budget for the suffix.
     * @param maxLinesBelow Maximum number of complete lines to include.
     * @return The constructed suffix string.
     */
    private fun buildSuffix(
        lines: List<String>,
        cursorLine: Int,
        cursorCol: Int,
        maxTokens: Int,
        maxLinesBelow: Int = 50
    ): String {
        val currentLine = lines.getOrElse(cursorLine) { "" }
        val textAfterCursor = currentLine.substring(
            minOf(cursorCol, currentLine.length)
        )

        // endLine stops at the end of the file. On the last line nothing lies below, and the
        // suffix is just the rest of that line.
        val endLine = minOf(cursorLine + 1 + maxLinesBelow, lines.size)
        val linesBelow = if (cursorLine + 1 < endLine) {
            lines.subList(cursorLine + 1, endLine).joinToString("\n")
        } else ""

        val raw = if (linesBelow.isNotEmpty()) "$textAfterCursor\n$linesBelow"
        else textAfterCursor

        // Cutting from the end keeps the text right after the cursor and may leave a partial last
        // line.
        return truncateToTokenBudget(raw, maxTokens, trimFromStart = false)
    }

    /**
     * Build a context header from related code snippets.
     *
     * Each snippet is formatted as a comment block showing:
     * - Language tag derived from the source file's path
     * - Source file path
     * - Symbol name (if available, e.g., function/class name)
     * - Relevance score rounded to two decimals
     * - Code content (trimmed of trailing whitespace)
     *
     * Snippets are sorted by relevance score descending. Snippets are added
     * whole until the first one that would exceed the token budget; that one
     * and all following are left out.
     *
     * Format example:
     * ```
     * // Related [kotlin]: src/main.kt (MainClass) (relevance: 0.85)
     * fun main() { ... }
     *
     * ```
     *
     * @param snippets List of relevant context snippets.
     * @param maxTokens Token budget for the entire context header.
     * @param currentFilePath Path of the file currently being edited.
     * @return A formatted string containing the context header, or an empty string
     *   if no snippets are provided or the budget is zero.
     */
    private fun buildContextHeader(
        snippets: List<ContextSnippet>,
        maxTokens: Int,
        currentFilePath: String = ""
    ): String {
        // With no snippets, or a budget of zero or less, the prompt carries only the sentinels,
        // prefix and suffix.
        if (snippets.isEmpty() || maxTokens <= 0) return ""
        // sortedByDescending is stable, so snippets with equal scores keep their input order.
        val sorted = snippets.sortedByDescending { it.relevanceScore }
        val sb = StringBuilder()
        var usedTokens = 0

        for (snippet in sorted) {
            // Use the snippet's file path for language detection so that
            // related snippets from .kt files are tagged [kotlin] instead
            // of inheriting the current file's language.
            val snippetLang = languageFromPath(snippet.filePath)
            // kotlin.math.round rounds ties to even, so 0.856 gives "0.86" and 0.125 gives "0.12".
            // Double.toString prints 1.0 as "1.0".
            val score = (round(snippet.relevanceScore * 100) / 100.0).toString()

            val entry = buildString {
                append("// Related [$snippetLang]: ${snippet.filePath}")
                if (snippet.symbolName != null) {
                    append(" (${snippet.symbolName})")
                }
                append(" (relevance: $score)")
                append("\n")
                append(snippet.content.trimEnd())
                append("\n\n")
            }
            val entryTokens = estimateTokenCount(entry)
            // This stops at the first snippet that does not fit, so a smaller, lower-ranked
            // snippet after it is never tried. A top snippet larger than the whole budget leaves
            // the header empty. Each entry's estimate is rounded up, so the sum can run a few
            // tokens above an estimate of the joined header.
            if (usedTokens + entryTokens > maxTokens) break
            sb.append(entry)
            usedTokens += entryTokens
        }
        return sb.toString()
    }

    // ------------------------------------------------------------------
    // Import extraction
    // ------------------------------------------------------------------

    /**
     * Extract import statements from file content based on language.
     *
     * Supports Kotlin, Java, Python, TypeScript, JavaScript, Swift,
     * and Go import conventions. Returns import lines capped at 30 entries.
     *
     * @param fileContent Full file content.
     * @param language Language identifier (e.g., "kotlin", "python").
     * @return List of import statement strings.
     */
    fun extractImports(
        fileContent: String,
        language: String
    ): List<String> {
        val lines = fileContent.lines()
        val imports = mutableListOf<String>()

        // This matches the exact lowercase tags that languageFromPath returns, and any other tag
        // uses the generic branch.
        when (language) {
            "kotlin", "java", "swift" -> {
                for (line in lines) {
                    val trimmed = line.trim()
                    if (trimmed.startsWith("import ")) imports.add(trimmed)
                    // The cap is checked after adding, so at most 30 imports come back.
                    if (imports.size >= 30) break
                }
            }
            "python" -> {
                for (line in lines) {
                    val trimmed = line.trim()
                    if (trimmed.startsWith("import ") || trimmed.startsWith("from ")) imports.add(trimmed)
                    if (imports.size >= 30) break
                }
            }
            "typescript", "javascript" -> {
                for (line in lines) {
                    val trimmed = line.trim()
                    if (trimmed.startsWith("import ") || trimmed.startsWith("require(")) imports.add(trimmed)
                    if (imports.size >= 30) break
                }
            }
            "go" -> {
                var inImportBlock = false
                for (line in lines) {
                    val trimmed = line.trim()
                    // The block opener must be exactly "import (" after trimming. Every non-blank
                    // line up to the closing ")" is collected, comments included, and outside a
                    // block only quoted single imports match.
                    if (trimmed == "import (") {
                        inImportBlock = true
                    } else if (inImportBlock && trimmed == ")") {
                        inImportBlock = false
                    } else if (inImportBlock && trimmed.isNotEmpty()) {
                        imports.add(trimmed)
                    } else if (!inImportBlock && trimmed.startsWith("import \"")) {
                        imports.add(trimmed)
                    }
                    if (imports.size >= 30) break
                }
            }
            else -> {
                // Generic: look for common import patterns
                for (line in lines) {
                    val trimmed = line.trim()
                    if (trimmed.startsWith("import ")) imports.add(trimmed)
                    if (imports.size >= 30) break
                }
            }
        }

        return imports
    }

    /**
     * Trim suffix to its first [maxLines] lines.
     */
    fun trimSuffix(suffix: String, maxLines: Int = 20): String {
        if (suffix.isEmpty()) return suffix
        val lines = suffix.lines()
        // A trailing newline counts as an extra empty line. Text within the limit is returned
        // unchanged, while longer text is rejoined with "\n" and loses its trailing newline.
        if (lines.size <= maxLines) return suffix
        return lines.take(maxLines).joinToString("\n")
    }

    /**
     * Validate that a built prompt does not exceed the token budget.
     */
    fun validatePromptSize(prompt: FIMPrompt, maxTokens: Int = 4096): Boolean {
        // This compares the stored estimatedTokens and does not recount fullPrompt.
        return prompt.estimatedTokens <= maxTokens
    }

    // ------------------------------------------------------------------
    // Token Budget Enforcement
    // ------------------------------------------------------------------

    /**
     * Truncate an [FIMPrompt] to fit within [maxTokens] by shrinking its context header.
     *
     * The header is first cut by the excess token count, then its budget is
     * halved repeatedly (at most 8 attempts). If the prompt still does not fit,
     * the header is dropped entirely; prefix and suffix are never changed.
     *
     * If the prompt already fits within the budget, it is returned unchanged.
     *
     * @param prompt The FIM prompt to truncate.
     * @param maxTokens The maximum token budget. Default 4096.
     * @return A new [FIMPrompt] with a reduced or removed context header.
     */
    fun truncateToFit(prompt: FIMPrompt, maxTokens: Int = 4096): FIMPrompt {
        // A prompt that already fits is returned as the same instance.
        if (validatePromptSize(prompt, maxTokens)) return prompt

        // Reduce context header by the excess
        val excess = prompt.estimatedTokens - maxTokens
        val contextTokens = estimateTokenCount(prompt.contextHeader)
        var newContextBudget = (contextTokens - excess).coerceAtLeast(0)
        // Cutting from the end keeps the start of the header, where the highest-relevance snippets
        // sit. The cut can split a snippet mid-line.
        var newContextHeader = truncateToTokenBudget(prompt.contextHeader, newContextBudget, trimFromStart = false)

        // If still too big, iteratively reduce
        var attempts = 0
        // The budget halves each round, e.g. 196, 98, 49, 24, 12, 6, 3, 1, 0, so at most 8 cut
        // headers are tested.
        while (attempts < 8) {
            val newFull = rebuildFullPrompt(prompt, newContextHeader)
            val newTokens = estimateTokenCount(newFull)
            if (newTokens <= maxTokens) {
                return FIMPrompt(
                    prefix = prompt.prefix,
                    suffix = prompt.suffix,
                    contextHeader = newContextHeader,
                    fullPrompt = newFull,
                    estimatedTokens = newTokens,
                    isSingleLine = prompt.isSingleLine
                )
            }
            // Cut budget further
            newContextBudget = (newContextBudget / 2).coerceAtLeast(0)
            newContextHeader = truncateToTokenBudget(prompt.contextHeader, newContextBudget, trimFromStart = false)
            // Once the budget reaches 0 the cut header is empty, which is what the fallback below
            // builds anyway.
            if (newContextBudget == 0) break
            attempts++
        }

        // Drop the context header entirely
        val finalFull = rebuildFullPrompt(prompt, "")
        return FIMPrompt(
            prefix = prompt.prefix,
            suffix = prompt.suffix,
            contextHeader = "",
            fullPrompt = finalFull,
            estimatedTokens = estimateTokenCount(finalFull),
            isSingleLine = prompt.isSingleLine
        )
    }

    /**
     * Rebuild the full prompt with a replaced context header.
     */
    private fun rebuildFullPrompt(prompt: FIMPrompt, newContextHeader: String): String {
        // An empty header must return here: indexOf("") is 0, so the splice below would put the
        // new header in front of the prefix sentinel instead of after it.
        if (prompt.contextHeader.isEmpty()) return prompt.fullPrompt

        // Find the boundary between context header and the code in the full prompt
        val headerStart = prompt.fullPrompt.indexOf(prompt.contextHeader)
        // A prompt whose full text does not contain its header comes back with the same text, and
        // so with the same token estimate.
        if (headerStart == -1) return prompt.fullPrompt

        val before = prompt.fullPrompt.substring(0, headerStart)
        val after = prompt.fullPrompt.substring(headerStart + prompt.contextHeader.length)
        return before + newContextHeader + after
    }

    /**
     * Truncate [text] to at most [maxTokens] * [CHARS_PER_TOKEN] characters.
     *
     * @param text The text to truncate.
     * @param maxTokens The maximum token budget.
     * @param trimFromStart If true, keep the end of the text; otherwise keep the start.
     */
    internal fun truncateToTokenBudget(text: String, maxTokens: Int, trimFromStart: Boolean): String {
        // For example, a budget of 256 tokens allows 1024 characters.
        val chars = maxTokens * CHARS_PER_TOKEN
        if (text.length <= chars) return text
        return if (trimFromStart) {
            text.takeLast(chars)
        } else {
            text.take(chars)
        }
    }
}
