package com.seldaro.ai.indexer

import com.seldaro.ai.parser.ParsedSymbol

class SymbolParser {

    /**
     * Language keys are matched exactly, and any other value yields no symbols.
     */
    fun parse(content: String, language: String): List<ParsedSymbol> = when (language) {
        "kotlin" -> parseKotlin(content)
        "swift"  -> parseSwift(content)
        else     -> emptyList()
    }

    // ── Kotlin ────────────────────────────────────────────────────────────────

    private fun parseKotlin(content: String): List<ParsedSymbol> {
        val symbols = mutableListOf<ParsedSymbol>()
        // A trailing `\r` from CRLF input stays on each line and is removed by the trim below.
        val lines = content.split("\n")
        // Detect indent step from the file (first non-blank line with leading whitespace,
        // skipping doc-comment continuation lines).
        // Used to derive the nesting depth of each line.
        val indentStep = detectIndentStep(lines)
        var braceDepth = 0
        // Brace depth of the outermost open function body; lines at that depth or deeper are its locals.
        var funBodyDepth = Int.MAX_VALUE

        // Character-level lexical scanner: keeps Kotlin string and comment state across
        // lines (multi-line "${ }" interpolations, raw strings, and block comments), then
        // blanks out their contents so braces inside them never skew depth counting, and
        // declaration-looking text inside them never gets indexed as a symbol.
        val stateMachine = KotlinTokenState()
        // The map runs over every line in order before the loop starts, so one scanner instance
        // carries open strings and block comments from each line into the next. Indentation is
        // still read from the raw lines.
        for ((i, rawLine) in lines.map { stateMachine.stripLine(it) }.withIndex()) {
            val lineNum = i + 1   // 1-indexed
            val trimmed = rawLine.trim()
            if (braceDepth < funBodyDepth) funBodyDepth = Int.MAX_VALUE   // left the function body

            // Determine nesting depth from the leading whitespace.
            val rawWs = lines[i]
            var nonWsEnd = 0
            for (ci in rawWs.indices) { if (rawWs[ci] != ' ' && rawWs[ci] != '\t') { nonWsEnd = ci; break } }
            // With a 4-space step, 8 leading spaces give nesting 2. In a tab file the step is 1,
            // so two tabs give 2. Each tab or space counts as one column.
            val nesting = if (indentStep > 0) nonWsEnd / indentStep else 0

            // Count braces on this stripped line so we can update braceDepth
            // after processing.
            val localOpen  = rawLine.count { it == '{' }
            val localClose = rawLine.count { it == '}' }

            // Lines that lie wholly inside a block comment or multi-line string come back as
            // spaces and are skipped here.
            if (trimmed.isEmpty() || trimmed.startsWith("//") || trimmed.startsWith("import ") || trimmed.startsWith("package ")) {
                // Clamped at zero so that surplus closing braces cannot drive the depth negative.
                braceDepth = (braceDepth + localOpen - localClose).coerceAtLeast(0)
                continue
            }

            // class / data class / sealed class / abstract class / enum class / annotation class
            val classMatch = Regex(
                """(?:data\s+|sealed\s+|abstract\s+|open\s+|inner\s+|enum\s+|annotation\s+|private\s+|internal\s+|public\s+|protected\s+)*class\s+(\w+)"""
            ).find(trimmed)
            // Class is tested first so that a line like `data class User(val id: Int)` is not
            // taken by the val/var branch below.
            if (classMatch != null) {
                val name = classMatch.groupValues[1]
                val kind = when {
                    // The first modifier found wins, so `enum class` yields "enum".
                    trimmed.contains("data class") -> "data_class"
                    trimmed.contains("sealed class") -> "sealed_class"
                    trimmed.contains("abstract class") -> "abstract_class"
                    trimmed.contains("enum class") -> "enum"
                    trimmed.contains("annotation class") -> "annotation"
                    else -> "class"
                }
                symbols.add(ParsedSymbol(name, kind, lineNum, signature = extractSignature(trimmed)))
                // Extract `val`/`var` properties from the primary constructor when
                // it spans a single line, e.g.:
                //   data class User(val id: Int, val name: String, var age: Int = 0)
                // Multi-line primary constructors are not handled; the class node is
                // still indexed.
                for (prop in extractPrimaryConstructorProps(trimmed, lineNum)) {
                    symbols.add(prop)
                }
                braceDepth = (braceDepth + localOpen - localClose).coerceAtLeast(0)
                continue
            }

            // object / companion object
            val objectMatch = Regex("""(?:companion\s+)?object\s+(\w+)""").find(trimmed)
            if (objectMatch != null) {
                // A name must follow `object`, so `companion object {` and `object : Foo`
                // expressions are not indexed.
                symbols.add(ParsedSymbol(objectMatch.groupValues[1], "object", lineNum))
                braceDepth = (braceDepth + localOpen - localClose).coerceAtLeast(0)
                continue
            }

            // interface
            val ifMatch = Regex("""interface\s+(\w+)""").find(trimmed)
            if (ifMatch != null) {
                symbols.add(ParsedSymbol(ifMatch.groupValues[1], "interface", lineNum, signature = extractSignature(trimmed)))
                braceDepth = (braceDepth + localOpen - localClose).coerceAtLeast(0)
                continue
            }

            // typealias
            val taMatch = Regex("""typealias\s+(\w+)""").find(trimmed)
            if (taMatch != null) {
                symbols.add(ParsedSymbol(taMatch.groupValues[1], "typealias", lineNum, signature = trimmed))
                braceDepth = (braceDepth + localOpen - localClose).coerceAtLeast(0)
                continue
            }

            // extension function: fun ReceiverType.functionName(
            // Handles optional type parameters: fun List<String>.foo(
            val extFun = Regex(
                """(?:suspend\s+|inline\s+|override\s+|open\s+|abstract\s+|private\s+|internal\s+|public\s+|protected\s+)*fun\s+(?:<[^>]+>\s+)?([\w.<>?]+)\.(\w+)\s*\("""
            ).find(trimmed)
            // Tested before plain `fun` because the plain regex needs an identifier straight
            // before `(`, and `String.foo(` would not match it.
            if (extFun != null) {
                val receiver = extFun.groupValues[1]   // "String", "List<Int>", etc.
                val fnName   = extFun.groupValues[2]
                // The receiver becomes part of the kind, e.g. "extension function on List<Int>".
                symbols.add(ParsedSymbol(fnName, "extension function on $receiver", lineNum, signature = extractFunSignature(trimmed)))
                if (localOpen > localClose && funBodyDepth == Int.MAX_VALUE) funBodyDepth = braceDepth + 1
                braceDepth = (braceDepth + localOpen - localClose).coerceAtLeast(0)
                continue
            }

            // fun declarations — index nested too (methods inside class bodies).
            // Multi-line signatures: regex matches `fun foo(` even if the params
            // continue on later lines — `fun` + `<generics>` + `ident` + `(` is on
            // the first line every time. The signature stored may be partial when
            // params span lines.
            val funMatch = Regex(
                """(?:suspend\s+|inline\s+|override\s+|open\s+|abstract\s+|private\s+|internal\s+|public\s+|protected\s+|tailrec\s+|operator\s+)*fun\s+(?:<[^>]+>\s+)?(\w+)\s*\("""
            ).find(trimmed)
            if (funMatch != null) {
                val name = funMatch.groupValues[1]
                symbols.add(ParsedSymbol(name, "fun", lineNum, signature = extractFunSignature(trimmed)))
                if (localOpen > localClose && funBodyDepth == Int.MAX_VALUE) funBodyDepth = braceDepth + 1
                braceDepth = (braceDepth + localOpen - localClose).coerceAtLeast(0)
                continue
            }

            // destructured property: val/var (a, b) = ...
            val valParenMatch = Regex("""\b(?:val|var)\s*\(([^)]+)\)\s*=""").find(trimmed)
            // Must precede the val/var branch because that regex needs a word right after the
            // keyword, and `val (a, b)` would not match it.
            if (valParenMatch != null && nesting < 2 && braceDepth < funBodyDepth) {
                val kind = if (trimmed.contains("val ")) "val" else "var"
                val names = valParenMatch.groupValues[1].split(",")
                for (varName in names) {
                    val cleaned = varName.substringBefore(':').trim()
                    // A type annotation such as `a: Int` is cut to `a`. `_` is dropped because it
                    // declares no name.
                    if (cleaned.isNotEmpty() && cleaned != "_") symbols.add(ParsedSymbol(cleaned, kind, lineNum, signature = extractSignature(trimmed)))
                }
                braceDepth = (braceDepth + localOpen - localClose).coerceAtLeast(0)
                continue
            }

            // val/var — index top-level and class members. Skip nesting >= 2 and lines inside
            // a function body (function-body locals).
            val valMatch = Regex("""(?:override\s+|open\s+|abstract\s+|private\s+|internal\s+|public\s+|protected\s+|const\s+|lateinit\s+)*(?:val|var)\s+(\w+)""").find(trimmed)
            if (valMatch != null) {
                // Requires a literal space after the keyword, the same test that decides the kind
                // below.
                if (!trimmed.contains("val ") && !trimmed.contains("var ")) {
                    braceDepth = (braceDepth + localOpen - localClose).coerceAtLeast(0); continue
                }
                // Nesting 0 is top level and 1 is a class member. Nesting 2 and deeper, or any line
                // inside a function body (a top-level function's locals sit at nesting 1), is a local.
                if (nesting >= 2 || braceDepth >= funBodyDepth) { braceDepth = (braceDepth + localOpen - localClose).coerceAtLeast(0); continue }
                val kind = if (trimmed.contains("val ")) "val" else "var"
                symbols.add(ParsedSymbol(valMatch.groupValues[1], kind, lineNum, signature = extractSignature(trimmed)))
                braceDepth = (braceDepth + localOpen - localClose).coerceAtLeast(0)
            } else {
                braceDepth = (braceDepth + localOpen - localClose).coerceAtLeast(0)
            }
        }
        return symbols
    }

    /**
     * Parses a single-line primary constructor like
     * `data class User(val id: Int, val name: String, var age: Int = 0)` and
     * returns the `val` / `var` properties declared in the parentheses, as
     * [ParsedSymbol]s anchored to the class line.
     *
     * Strategy:
     *  - Find the first `(` ; bail if absent.
     *  - Walk forward to find the matching `)` accounting for nested parens.
     *  - Split the contents on top-level commas (depth-0).
     *  - For each chunk, `val` / `var` declarations are picked out by regex.
     *  - Constructor params that aren't `val`/`var` (i.e. plain params used
     *    only at construction time) are ignored.
     *
     * This is intentionally regex-based and approximate; multi-line primary
     * constructors are not handled.
     */
    private fun extractPrimaryConstructorProps(trimmed: String, lineNum: Int): List<ParsedSymbol> {
        val openIdx = trimmed.indexOf('(')
        if (openIdx < 0) return emptyList()
        // Walk to matching `)` honouring nested parens.
        var depth = 0
        var closeIdx = -1
        for (i in openIdx until trimmed.length) {
            val ch = trimmed[i]
            when (ch) {
                '(' -> depth++
                ')' -> { depth--; if (depth == 0) { closeIdx = i; break } }
            }
        }
        // Covers both an unbalanced `(` (closeIdx stays -1) and empty `()`.
        if (closeIdx <= openIdx + 1) return emptyList()
        val paramsText = trimmed.substring(openIdx + 1, closeIdx)
        val props = mutableListOf<ParsedSymbol>()
        for (chunk in splitTopLevelCommas(paramsText)) {
            // We only care about val/var properties — `param` without val/var
            // is a constructor argument that doesn't get a synthesized property.
            val match = Regex("""(?:\b(?:val|var)\s+)(\w+)\s*:""").find(chunk) ?: continue
            val kind = if (chunk.contains("val ")) "val" else "var"
            val name = match.groupValues[1]
            // The signature is the single chunk, e.g. "val id: Int".
            props += ParsedSymbol(name, kind, lineNum, signature = chunk.trim())
        }
        return props
    }

    /** Split a parameter list on top-level commas (depth 0), tracking parentheses
     *  (function types, lambdas) and angle brackets (`Map<K, V>`, generic class args),
     *  so `Map<String, Int>` and `(Int, String) -> Unit` don't split mid-param. */
    private fun splitTopLevelCommas(text: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var parenDepth = 0
        var angleDepth = 0
        for (ch in text) {
            when (ch) {
                '(' -> { parenDepth++; cur.append(ch) }
                ')' -> { parenDepth--; cur.append(ch) }
                '<' -> { angleDepth++; cur.append(ch) }
                '>' -> { if (cur.lastOrNull() != '-') angleDepth--; cur.append(ch) }
                ',' -> if (parenDepth == 0 && angleDepth == 0) {
                    // For example, "val a: Map<String, Int>, var b: Int" splits into "val a:
                    // Map<String, Int>" and " var b: Int". Chunks are not trimmed.
                    out += cur.toString(); cur.clear()
                } else cur.append(ch)
                else -> cur.append(ch)
            }
        }
        // A trailing comma leaves no empty chunk, and empty input gives an empty list.
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }

    /**
     * Detect the project's indent step from the raw source. We sample the first
     * non-blank line with leading whitespace that is not a doc-comment continuation
     * (`*`) line, and use that whitespace's length. If
     * it starts with a tab, we treat one tab as one indent level.
     */
    private fun detectIndentStep(lines: List<String>): Int {
        for (line in lines) {
            if (line.isBlank() || line.trimStart().startsWith("*")) continue
            var ws = 0
            for (c in line) {
                if (c == ' ' || c == '\t') ws++
                else break
            }
            // The step is the whitespace count of the first indented line, e.g. 2 for two spaces.
            // A leading tab makes the step 1.
            if (ws > 0) return if (line[0] == '\t') 1 else ws  // tab-indented files: 1 tab = 1 level
        }
        // A file with no indented line falls back to 4, which gives every line nesting 0.
        return 4   // default when no indented line is found
    }

    // ── Swift ─────────────────────────────────────────────────────────────────

    private fun parseSwift(content: String): List<ParsedSymbol> {
        val symbols = mutableListOf<ParsedSymbol>()
        val lines = content.split("\n")
        var inBlockComment = false
        val indentStep = detectIndentStep(lines)

        for ((i, rawLine) in lines.withIndex()) {
            val lineNum = i + 1
            val trimmed = rawLine.trim()

            if (inBlockComment) { if (trimmed.contains("*/")) inBlockComment = false; continue }
            // The whole line is skipped whether or not the comment closes on it.
            if (trimmed.startsWith("/*")) { inBlockComment = !trimmed.contains("*/"); continue }
            if (trimmed.startsWith("//") || trimmed.startsWith("import ")) continue

            val classMatch = Regex("""(?:final\s+|open\s+|public\s+|private\s+|internal\s+)*class\s+(?!(?:func|var|let|override)\b)(\w+)""").find(trimmed)
            if (classMatch != null) { symbols.add(ParsedSymbol(classMatch.groupValues[1], "class", lineNum, signature = extractSignature(trimmed))); continue }

            val structMatch = Regex("""(?:public\s+|private\s+|internal\s+)*struct\s+(\w+)""").find(trimmed)
            if (structMatch != null) { symbols.add(ParsedSymbol(structMatch.groupValues[1], "struct", lineNum, signature = extractSignature(trimmed))); continue }

            val enumMatch = Regex("""(?:public\s+|private\s+|internal\s+)*enum\s+(\w+)""").find(trimmed)
            if (enumMatch != null) { symbols.add(ParsedSymbol(enumMatch.groupValues[1], "enum", lineNum, signature = extractSignature(trimmed))); continue }

            val protocolMatch = Regex("""(?:public\s+|private\s+|internal\s+)*protocol\s+(\w+)""").find(trimmed)
            if (protocolMatch != null) { symbols.add(ParsedSymbol(protocolMatch.groupValues[1], "protocol", lineNum, signature = extractSignature(trimmed))); continue }

            val actorMatch = Regex("""(?:public\s+|private\s+|internal\s+)*actor\s+(\w+)""").find(trimmed)
            if (actorMatch != null) { symbols.add(ParsedSymbol(actorMatch.groupValues[1], "actor", lineNum, signature = extractSignature(trimmed))); continue }

            val funcMatch = Regex("""(?:@\w+\s+)*(?:public\s+|private\s+|internal\s+|open\s+|override\s+|static\s+|class\s+|mutating\s+)*func\s+(\w+)""").find(trimmed)
            if (funcMatch != null) { symbols.add(ParsedSymbol(funcMatch.groupValues[1], "func", lineNum, signature = extractFunSignature(trimmed))); continue }

            // Property — only as a class/struct member (indent < 2 levels), same rule as Kotlin.
            val propMatch = Regex("""(?:public\s+|private\s+|internal\s+|static\s+|lazy\s+|weak\s+)*(?:let|var)\s+(\w+)""").find(trimmed)
            if (propMatch != null) {
                var nonWsEnd = 0
                for (ci in rawLine.indices) { if (rawLine[ci] != ' ' && rawLine[ci] != '\t') { nonWsEnd = ci; break } }
                val nesting = if (indentStep > 0) nonWsEnd / indentStep else 0
                // Same member-versus-local rule as Kotlin: nesting 2 or deeper is skipped.
                if (nesting >= 2) continue
                val kind = if (trimmed.contains("let ")) "let" else "var"
                symbols.add(ParsedSymbol(propMatch.groupValues[1], kind, lineNum, signature = extractSignature(trimmed)))
            }
        }
        return symbols
    }

    /** Strip the body (everything after `{`) — class/struct/enum/protocol declarations. */
    private fun extractSignature(line: String): String {
        val trimmed = line.trim()
        // For example, "class Foo : Bar {" gives "class Foo : Bar".
        val bracePos = trimmed.indexOf('{')
        return if (bracePos >= 0) trimmed.substring(0, bracePos).trim() else trimmed
    }

    /**
     * Stateful Kotlin lexer for the line walk. Tracks which token context the scanner is
     * in (code / string / char / comment, including *multi-line* ones) so structural
     * characters inside string interpolation, raw strings, or block comments don't leak
     * into the depth counter or the declaration-matching regexes.
     *
     * It returns each line with string/char/comment text (delimiters included) replaced
     * by spaces and all real code kept in-place — a small, structure-blind lexer, not a
     * parser. Comments are blanked here too so the declaration regexes can't match
     * inside them.
     */
    private class KotlinTokenState {
        private enum class Mode { CODE, STRING, RAW_STRING, CHAR, BLOCK_COMMENT }

        private var mode = Mode.CODE

        /** Open `${` interpolation nesting depth (so its `"` / braces don't terminate). */
        private var interpDepth = 0

        /** Mode to return to when the interpolation closes. */
        private var resumeFromInterp = Mode.STRING

        /** Outer interpolation state saved while a nested `${` is open. */
        private val interpStack = ArrayDeque<Pair<Int, Mode>>()

        private fun enterInterp(resume: Mode) {
            interpStack.addLast(interpDepth to resumeFromInterp)
            mode = Mode.CODE; resumeFromInterp = resume; interpDepth = 1
        }

        /** Scrub one physical line, carrying lexical state across lines. */
        fun stripLine(line: String): String {
            // Every branch appends exactly as many characters as it consumes, so the scrubbed line
            // keeps the input's length and columns.
            val out = StringBuilder(line.length)
            var i = 0
            while (i < line.length) {
                val c = line[i]
                // NUL stands in for "past end of line", so the lookahead checks can never match
                // beyond the last character.
                val n = if (i + 1 < line.length) line[i + 1] else '\u0000'
                val n2 = if (i + 2 < line.length) line[i + 2] else '\u0000'
                when (mode) {
                    Mode.CODE -> when {
                        c == '/' && n == '*' -> { mode = Mode.BLOCK_COMMENT; out.append("  "); i += 2 }
                        // A line comment blanks the rest of the line without changing mode, so it
                        // ends at the line break.
                        c == '/' && n == '/' -> { repeat(line.length - i) { out.append(' ') }; i = line.length }
                        // The triple quote must be tested before the single quote, or a raw string
                        // would open as an empty ordinary string.
                        c == '"' && n == '"' && n2 == '"' -> { mode = Mode.RAW_STRING; out.append("   "); i += 3 }
                        c == '"' -> { mode = Mode.STRING; out.append(' '); i++ }
                        c == '\'' -> { mode = Mode.CHAR; out.append(' '); i++ }
                        else -> { out.append(c); i++ }
                    }
                    Mode.STRING -> when {
                        // The escaped character is consumed with the backslash, so `\"` never
                        // closes the string. A trailing backslash consumes only itself.
                        c == '\\' -> { out.append(' '); if (i + 1 < line.length) { out.append(' '); i += 2 } else i++ }
                        // Only spaces are appended here, so the check below does not see this `{`.
                        // The depth starts at 1 instead.
                        c == '$' && n == '{' -> { enterInterp(Mode.STRING); out.append("  "); i += 2 }
                        c == '"' -> { mode = Mode.CODE; out.append(' '); i++ }
                        else -> { out.append(' '); i++ }
                    }
                    Mode.RAW_STRING -> when {
                        c == '$' && n == '{' -> { enterInterp(Mode.RAW_STRING); out.append("  "); i += 2 }
                        c == '"' && n == '"' && n2 == '"' -> { mode = Mode.CODE; out.append("   "); i += 3 }
                        else -> { out.append(' '); i++ }
                    }
                    Mode.CHAR -> when {
                        c == '\\' && i + 1 < line.length -> { out.append("  "); i += 2 }
                        c == '\'' -> { mode = Mode.CODE; out.append(' '); i++ }
                        else -> { out.append(' '); i++ }
                    }
                    Mode.BLOCK_COMMENT -> when {
                        c == '*' && n == '/' -> { mode = Mode.CODE; out.append("  "); i += 2 }
                        else -> { out.append(' '); i++ }
                    }
                }
                // While inside a `${ ... }` interpolation (code), track its nesting so the
                // interpolation's closing brace — and braces inside the interpolation —
                // don't pop us out of the enclosing string or miscount depth.
                if (interpDepth > 0 && mode == Mode.CODE) {
                    // Only the character just appended in CODE mode is inspected, so braces that
                    // were blanked as string or comment text are never counted.
                    val last = out.lastOrNull()
                    if (last == '{') interpDepth++
                    else if (last == '}') {
                        interpDepth--
                        if (interpDepth == 0) {
                            mode = resumeFromInterp
                            val (d, r) = interpStack.removeLast()
                            interpDepth = d; resumeFromInterp = r
                        }
                    }
                }
            }
            return out.toString()
        }
    }

    /** Strip the body (after `{`, or after `=` for expression-bodied funs) from fun declarations. */
    private fun extractFunSignature(line: String): String {
        val trimmed = line.trim()
        val braceIdx = trimmed.indexOf('{')
        // A brace takes precedence, so "fun f() { return 1 }" gives "fun f()".
        if (braceIdx >= 0) return trimmed.substring(0, braceIdx).trim()
        // expression-bodied fun
        val eqIdx = trimmed.indexOf('=')
        // "fun area() = w * h" gives "fun area()". The first `=` on the line is used.
        if (eqIdx >= 0) return trimmed.substring(0, eqIdx).trim()
        return trimmed
    }
}
