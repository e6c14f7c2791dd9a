/*
 * Derives extra facts from what the parser has already produced: parent types from type
 * signatures, call edges from function chunk text, and line and complexity counts for a whole
 * file. It works on plain text with regexes and string scanning, so its results are heuristic.
 * Symbols and chunks are linked by position: childSymbolIndex, callerSymbolIndex and a chunk's
 * symbolIndex are all indexes into the symbols list passed in. The object holds only fixed regexes
 * and keyword sets, so its methods can be called in any order.
 */
package com.seldaro.ai.parser

/**
 * Post-processing analysis that runs after the AST walk to extract
 * type relations, call edges, and file-level metrics.
 */
object CodeAnalyzer {

    /**
     * Extract parent type relationships (extends, implements, mixin, conforms_to)
     * from parsed symbols. Uses the signature text already captured during parsing.
     */
    fun extractTypeRelations(
        symbols: List<ParsedSymbol>,
        language: String
    ): List<ParsedTypeRelation> {
        val relations = mutableListOf<ParsedTypeRelation>()

        // The index is recorded so each relation maps back into the same symbols list; symbols
        // with no signature or a non-type kind yield nothing.
        symbols.forEachIndexed { index, symbol ->
            if (symbol.signature == null) return@forEachIndexed
            if (symbol.kind !in setOf(
                    "class", "data_class", "sealed_class", "abstract_class",
                    "interface", "struct", "enum", "object", "trait"
                )
            ) return@forEachIndexed

            val parents = extractParentTypes(symbol.signature, language)
            parents.forEach { (parentName, relation) ->
                relations.add(
                    ParsedTypeRelation(
                        childSymbolIndex = index,
                        parentName = parentName,
                        kind = relation
                    )
                )
            }
        }

        return relations
    }

    /**
     * Extract call edges from function bodies using line-based heuristic.
     * Looks for function-call patterns in the function's source text.
     */
    fun extractCallEdges(
        symbols: List<ParsedSymbol>,
        chunks: List<ParsedChunk>
    ): List<ParsedCallEdge> {
        val edges = mutableListOf<ParsedCallEdge>()

        // Only function-like chunks are scanned, and a chunk whose symbolIndex is null or past the
        // end of symbols is skipped because no caller could be named.
        chunks.forEach { chunk ->
            if (chunk.kind !in setOf("function", "method", "constructor", "init")) return@forEach

            val symbolIndex = chunk.symbolIndex ?: return@forEach
            val symbol = symbols.getOrNull(symbolIndex) ?: return@forEach
            val symbolName = symbol.name

            val bodyLines = chunk.content.split("\n")
            var lineOffset = 0

            bodyLines.forEach { line ->
                val trimmed = line.trim()
                if (trimmed.startsWith("//") || trimmed.startsWith("#") || trimmed.startsWith("*")) {
                    lineOffset++
                    return@forEach
                }

                // Look for function call pattern: identifier(
                FUNCTION_CALL_REGEX.findAll(trimmed).forEach { match ->
                    val calledName = match.groupValues[1]
                    // Exclude common keywords and the function itself
                    if (calledName !in commonKeywords && calledName != symbolName && calledName.length > 1) {
                        // Each match adds its own edge, so repeated calls give duplicate edges;
                        // recursion, keywords and one-letter names are left out.
                        edges.add(
                            ParsedCallEdge(
                                callerSymbolIndex = symbolIndex,
                                calleeName = calledName,
                                lineNumber = chunk.startLine + lineOffset
                            )
                        )
                    }
                }
                lineOffset++
            }
        }

        return edges
    }

    /**
     * Compute file-level metrics from the raw content and parsed results.
     */
    fun computeMetrics(
        content: String,
        symbols: List<ParsedSymbol>,
        chunks: List<ParsedChunk>
    ): FileMetrics {
        // Splitting on newline turns a trailing newline into an empty last element counted as
        // blank; empty content gives totalLines 1 and blankLines 1.
        val lines = content.split("\n")
        val totalLines = lines.size
        var codeLines = 0
        var commentLines = 0
        var blankLines = 0
        var inBlock = false

        lines.forEach { line ->
            val trimmed = line.trim()
            when {
                trimmed.isEmpty() -> blankLines++
                inBlock -> {
                    commentLines++
                    if (trimmed.contains("*/")) inBlock = false
                }
                trimmed.startsWith("/*") -> { commentLines++; if (!trimmed.contains("*/")) inBlock = true }
                trimmed.startsWith("//") || trimmed.startsWith("#") || trimmed.startsWith("--") -> commentLines++
                else -> codeLines++
            }
        }

        val functionKinds = setOf("function", "method", "constructor", "init")
        val typeKinds = setOf("class", "data_class", "sealed_class", "abstract_class", "interface", "struct", "enum", "object", "trait")

        val functionCount = symbols.count { it.kind in functionKinds }
        val typeCount = symbols.count { it.kind in typeKinds }

        // Compute complexity per function (count branch statements)
        var maxComplexity = 0
        var totalComplexity = 0
        val functionChunks = chunks.filter { it.kind in functionKinds }

        // Each function chunk starts at 1 and adds every match of every pattern over its whole
        // text, comments and strings included, so one if plus one && scores 3. The total is the
        // sum over chunks.
        functionChunks.forEach { chunk ->
            var complexity = 1
            complexityKeywords.forEach { pattern ->
                complexity += pattern.findAll(chunk.content).count()
            }
            totalComplexity += complexity
            if (complexity > maxComplexity) maxComplexity = complexity
        }

        val avgFunctionLength = if (functionChunks.isNotEmpty()) {
            functionChunks.sumOf { it.endLine - it.startLine + 1 }.toDouble() / functionChunks.size
        } else 0.0

        return FileMetrics(
            totalLines = totalLines,
            codeLines = codeLines,
            commentLines = commentLines,
            blankLines = blankLines,
            cyclomaticComplexity = totalComplexity,
            maxFunctionComplexity = maxComplexity,
            functionCount = functionCount,
            classCount = typeCount,
            avgFunctionLength = avgFunctionLength
        )
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun extractParentTypes(signature: String, language: String): List<Pair<String, String>> {
        val results = mutableListOf<Pair<String, String>>()

        // The relation label comes from the branch, so Kotlin and Scala call interfaces extends
        // too; a language not listed returns an empty list.
        when (language) {
            // extends X implements Y
            "java", "dart", "typescript", "javascript", "php", "csharp" -> {
                // Only the first word after extends is taken.
                val extendsMatch = EXTENDS_REGEX.find(signature)
                extendsMatch?.let { results.add(it.groupValues[1] to "extends") }

                val implementsMatch = IMPLEMENTS_REGEX.find(signature)
                implementsMatch?.let { match ->
                    parseCommaSeparatedTypes(match.groupValues[1]).forEach { type ->
                        results.add(type to "implements")
                    }
                }
            }
            "kotlin", "scala" -> {
                // : Parent1, Interface1, Interface2
                val colonMatch = COLON_PARENTS_REGEX.find(signature)
                // For class Foo(val a: Int) : Bar<T>(), Baz the regex skips the colon inside the
                // parentheses and captures Bar<T>(), Baz, which parses to Bar and Baz.
                colonMatch?.let { match ->
                    parseCommaSeparatedTypes(match.groupValues[1]).forEach { type ->
                        results.add(type to "extends")
                    }
                }
            }
            "python" -> {
                // class Foo(Bar, Baz):
                val parenMatch = PYTHON_PARENTS_REGEX.find(signature)
                // The lazy match stops at the first closing parenthesis; lowercase entries such as
                // metaclass=X are later dropped.
                parenMatch?.let { match ->
                    parseCommaSeparatedTypes(match.groupValues[1]).forEach { type ->
                        results.add(type to "extends")
                    }
                }
            }
            "ruby" -> {
                // class Foo < Bar
                val superMatch = RUBY_SUPER_REGEX.find(signature)
                superMatch?.let { results.add(it.groupValues[1] to "extends") }
            }
            "swift" -> {
                // struct Foo: Bar, Baz
                val colonMatch = COLON_PARENTS_REGEX.find(signature)
                // Same pattern as Kotlin, but every name, superclass included, is labelled
                // conforms_to.
                colonMatch?.let { match ->
                    parseCommaSeparatedTypes(match.groupValues[1]).forEach { type ->
                        results.add(type to "conforms_to")
                    }
                }
            }
            "rust" -> {
                // impl Trait for Type
                val implMatch = RUST_IMPL_REGEX.find(signature)
                // Group 1 is the trait; the implementing type in group 2 is not used.
                implMatch?.let { results.add(it.groupValues[1] to "implements") }
            }
            "elixir" -> {
                // use Parent
                val useMatch = ELIXIR_USE_REGEX.find(signature)
                useMatch?.let { results.add(it.groupValues[1] to "mixin") }
            }
            "haskell" -> {
                // instance Class Type where
                val instanceMatch = HASKELL_INSTANCE_REGEX.find(signature)
                instanceMatch?.let { results.add(it.groupValues[1] to "implements") }
            }
        }

        return results
    }

    private fun parseCommaSeparatedTypes(raw: String): List<String> {
        // Generic arguments and constructor calls are cut off and only names starting uppercase
        // are kept, so Bar<T>() becomes Bar and empty pieces vanish.
        return splitTopLevel(raw)
            .map { it.trim() }
            .map { it.substringBefore("<").substringBefore("(").trim() }
            .filter { it.isNotEmpty() && it[0].isUpperCase() }
    }

    /**
     * Splits on commas outside angle brackets and parentheses, so Map<K, V>, Foo gives Map<K, V>
     * and " Foo"; pieces keep their spaces and brackets.
     */
    private fun splitTopLevel(raw: String): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        for (c in raw) {
            // Closers never take depth below zero, so a stray > or ) cannot stop later commas from
            // splitting.
            when (c) {
                '<', '(' -> depth++
                '>', ')' -> if (depth > 0) depth--
            }
            if (c == ',' && depth == 0) {
                parts.add(current.toString())
                current.clear()
            } else {
                current.append(c)
            }
        }
        // The last piece is always added, so input without commas, even an empty string, returns
        // one element.
        parts.add(current.toString())
        return parts
    }

    // ── Common keywords to exclude from call extraction ────────────────────

    private val commonKeywords = setOf(
        "if", "else", "for", "while", "do", "switch", "case", "when",
        "return", "throw", "try", "catch", "finally", "new", "delete",
        "typeof", "instanceof", "sizeof", "alignof", "await", "yield",
        "import", "export", "from", "as", "in", "of", "is", "not", "and",
        "or", "with", "assert", "print", "println", "super", "self", "this",
        "null", "nil", "true", "false", "let", "var", "val", "const",
        "static", "void", "int", "long", "float", "double", "boolean",
        "string", "class", "struct", "enum", "interface", "fun", "func",
        "function", "def", "fn", "package", "module", "require", "include",
        "use"
    )

    /**
     * Each pattern adds one per match; besides branch and loop keywords, && and || count, and so
     * does a ? between word characters or between whitespace.
     */
    private val complexityKeywords = listOf(
        Regex("(?<!\\s)(?<!\\belse)\\s*\\bif\\b"), Regex("\\belse\\s+if\\b"), Regex("\\belif\\b"),
        Regex("\\bfor\\b"), Regex("\\bwhile\\b"), Regex("\\bdo\\b"),
        Regex("\\bcatch\\b"), Regex("\\bcase\\b"), Regex("\\bwhen\\b"),
        Regex("\\b\\?\\b|\\s\\?\\s"), Regex("&&"), Regex("\\|\\|")
    )

    // ── Regex patterns ──────────────────────────────────────────────────────

    private val FUNCTION_CALL_REGEX = Regex("\\b([a-zA-Z_]\\w*)\\s*\\(")
    /**
     * Skips from the start any text other than ( or : plus parenthesised groups nested up to two
     * deep, so the capture begins after the first colon outside parentheses.
     */
    private val COLON_PARENTS_REGEX = Regex("^(?:[^(:]|\\((?:[^()]|\\([^()]*\\))*\\))*:\\s*(.+)")
    private val EXTENDS_REGEX = Regex("extends\\s+(\\w+)")
    /**
     * Captures everything after implements up to an opening brace or the end of the signature.
     */
    private val IMPLEMENTS_REGEX = Regex("implements\\s+(.+?)(?:\\s*\\{|$)")
    private val PYTHON_PARENTS_REGEX = Regex("\\((.+?)\\)")
    private val RUST_IMPL_REGEX = Regex("impl\\s+(\\w+)\\s+for\\s+(\\w+)")
    private val RUBY_SUPER_REGEX = Regex("<\\s*(\\w+)")
    private val ELIXIR_USE_REGEX = Regex("use\\s+(\\w+)")
    private val HASKELL_INSTANCE_REGEX = Regex("instance\\s+(\\w+)\\s+(\\w+)")
}
