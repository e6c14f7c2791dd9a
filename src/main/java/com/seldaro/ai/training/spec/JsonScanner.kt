package com.seldaro.ai.training.spec

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * A strict RFC 8259 scanner run before [Json] parses a picked file.
 *
 * The document is inspected here first so that problems come back as
 * readable issues:
 *  - anything that is not strict JSON is reported as a single syntax error
 *    (`json_invalid`) naming the line and column;
 *  - a repeated object key is reported as `json_duplicate_key`, and an
 *    unpaired `\uD800`-`\uDFFF` escape as `json_lone_surrogate`;
 *  - a byte-order mark at the start is a syntax error, with that diagnosis.
 *
 * When no syntax error is found it also returns the parsed tree, so the
 * caller never parses twice.
 */
object JsonScanner {

    /** Arrays and objects deeper than this are rejected as a syntax error. */
    const val MAX_DEPTH = 512

    /** Scans [text] and returns issues only. */
    fun scan(text: String): List<SpecIssue> = Scanner(text).run()

    /** Scans and, if the text is valid, parses it into a tree. */
    fun parse(text: String): SpecParseResult {
        val issues = scan(text)
        // Duplicate-key and lone-surrogate issues do not block parsing; the tree comes back
        // alongside them.
        if (issues.any { it.code == "json_invalid" }) return SpecParseResult(null, issues)
        return try {
            SpecParseResult(Json.parseToJsonElement(text), issues)
        } catch (e: Exception) {
            // Not expected after a clean scan; surfaced rather than crashing.
            SpecParseResult(
                null,
                issues + SpecIssue(
                    path = "",
                    code = "json_invalid",
                    severity = IssueSeverity.ERROR,
                    message = "invalid JSON: " + (e.message?.lineSequence()?.firstOrNull() ?: "parse error")
                )
            )
        }
    }

    // A single pass over the text. Syntax errors carry the index where they
    // were found so they can name the line and column, and object keys carry
    // their pointer so duplicate keys can be reported there.
    private class Scanner(private val text: String) {
        private var pos = 0
        private val issues = mutableListOf<SpecIssue>()

        /**
         * Where raised issues currently go. Inside an object member this is
         * that member's own list; it is null under a member whose key holds
         * a lone surrogate (or under any member already held back), so
         * nothing beneath such a member is reported — the key's own issue
         * covers it.
         */
        private var sink: MutableList<SpecIssue>? = issues

        /**
         * A null sink drops the issues; this is how output under a flagged key is suppressed.
         */
        private fun report(found: List<SpecIssue>) {
            sink?.addAll(found)
        }

        private fun report(found: SpecIssue) {
            sink?.add(found)
        }

        fun run(): List<SpecIssue> {
            try {
                // Checked before skipWs, which does not treat U+FEFF as whitespace, so a leading
                // mark gets its own reason rather than a generic unexpected character.
                if (text.isNotEmpty() && text[0].code == 0xFEFF) {
                    throw SyntaxError(0, "unexpected byte order mark")
                }
                skipWs()
                if (pos >= text.length) throw SyntaxError(pos, "the document is empty")
                value(pointer = "", depth = 0)
                skipWs()
                if (pos < text.length) {
                    throw SyntaxError(pos, "unexpected '${describe(pos)}' after the JSON value")
                }
            } catch (e: SyntaxError) {
                val (line, column) = lineColumn(e.index)
                // A syntax error discards every issue gathered so far, so the result is then
                // exactly one json_invalid issue.
                issues.clear()
                // No pointer: syntax errors are document-level. The location
                // is in the message.
                issues += SpecIssue(
                    path = "",
                    code = "json_invalid",
                    severity = IssueSeverity.ERROR,
                    message = "invalid JSON at line $line, column $column: ${e.reason}",
                    hint = "the document must be strict JSON (no comments, trailing commas or single quotes)"
                )
            }
            return issues
        }

        private fun value(pointer: String, depth: Int) {
            skipWs()
            if (pos >= text.length) throw SyntaxError(pos, "unexpected end of input, expected a value")
            when (val c = text[pos]) {
                '{' -> obj(pointer, depth + 1)
                '[' -> array(pointer, depth + 1)
                '"' -> {
                    val s = string()
                    // Reported at the value's own pointer through the current sink, so it is
                    // dropped under a flagged key.
                    firstLoneSurrogate(s)?.let { reportSurrogate(it, pointer) }
                }
                't' -> literal("true")
                'f' -> literal("false")
                'n' -> literal("null")
                else -> if (c == '-' || (c in '0'..'9')) number() else {
                    throw SyntaxError(pos, "unexpected '${describe(pos)}', expected a value")
                }
            }
        }

        private fun obj(pointer: String, depth: Int) {
            // Checked before the bracket is consumed so the location is the bracket's. The root
            // container is depth 1, so 512 nested levels pass and the 513th fails; this also
            // bounds the recursion.
            if (depth > MAX_DEPTH) {
                throw SyntaxError(pos, "nesting deeper than $MAX_DEPTH levels")
            }
            pos++ // '{'
            skipWs()
            if (peek() == '}') {
                pos++
                return
            }
            val seen = HashSet<String>()
            val dupes = LinkedHashSet<String>() // first-duplicate order
            val loneFlagged = LinkedHashMap<String, Char>() // key -> first lone surrogate
            val memberIssues = LinkedHashMap<String, MutableList<SpecIssue>>()
            while (true) {
                skipWs()
                if (peek() != '"') {
                    throw SyntaxError(pos, "expected a string key, found '${describe(pos)}'")
                }
                val key = string()
                if (!seen.add(key)) dupes.add(key)
                // The lone surrogate of a flagged key is reported at the key;
                // nothing under its value is reported.
                val keyLone = firstLoneSurrogate(key)
                // Only the first lone surrogate of a key is kept, and a key repeated with the same
                // flaw is reported once.
                if (keyLone != null && loneFlagged[key] == null) loneFlagged[key] = keyLone

                skipWs()
                if (peek() != ':') {
                    throw SyntaxError(pos, "expected ':' after the key '${clean(key)}'")
                }
                pos++
                // Issues raised under this member are collected per member
                // and dropped when the key is flagged.
                val issuesForMember = mutableListOf<SpecIssue>()
                val parentSink = sink
                // A null parent sink means an enclosing member is already held back, so this
                // member stays silent too and the suppression reaches every level below.
                sink = if (parentSink != null && keyLone == null) issuesForMember else null
                try {
                    value(JsonPointer.child(pointer, key), depth)
                } finally {
                    // Restored even when a SyntaxError unwinds, so each level hands its sink back
                    // to the level above.
                    sink = parentSink
                }
                // A repeated key replaces the earlier list but keeps its first position, so only
                // issues under the last occurrence of that key are reported.
                memberIssues[key] = issuesForMember
                skipWs()
                when (peek()) {
                    ',' -> {
                        pos++
                        skipWs()
                        if (peek() == '}') {
                            throw SyntaxError(pos, "trailing comma before '}'")
                        }
                    }
                    '}' -> {
                        pos++
                        break
                    }
                    else -> throw SyntaxError(
                        pos,
                        "expected ',' or '}' in an object, found '${describe(pos)}'"
                    )
                }
            }
            // Close-time order: each member's own issues in member order
            // (so children come before their parents), then duplicate keys in
            // first-duplicate order, then keys holding a lone surrogate.
            for (collected in memberIssues.values) {
                // These go to this object's own sink, which is the enclosing member's list, so an
                // object's issues move up one level only when that member closes.
                report(collected)
            }
            for (dup in dupes) {
                report(duplicateKey(pointer, dup))
            }
            for ((flagged, lone) in loneFlagged) {
                report(loneSurrogateInKey(pointer, flagged, lone))
            }
        }

        private fun duplicateKey(pointer: String, key: String): SpecIssue = SpecIssue(
            path = pointer,
            code = "json_duplicate_key",
            severity = IssueSeverity.ERROR,
            message = "key '${clean(key)}' appears more than once in ${JsonPointer.display(pointer)}",
            hint = "remove one of them — JSON parsers disagree about which one wins"
        )

        private fun loneSurrogateInKey(pointer: String, key: String, c: Char): SpecIssue = SpecIssue(
            path = pointer,
            code = "json_lone_surrogate",
            severity = IssueSeverity.ERROR,
            message = "a property name in ${JsonPointer.display(pointer)} ('${clean(key)}') " +
                "contains an unpaired surrogate \\u${c.code.toString(16).uppercase().padStart(4, '0')}",
            hint = "a \\uD800-\\uDFFF escape must be half of a pair; remove it or write the full character"
        )

        private fun array(pointer: String, depth: Int) {
            if (depth > MAX_DEPTH) {
                throw SyntaxError(pos, "nesting deeper than $MAX_DEPTH levels")
            }
            pos++ // '['
            skipWs()
            if (peek() == ']') {
                pos++
                return
            }
            var index = 0
            while (true) {
                value(JsonPointer.child(pointer, index), depth)
                index++
                skipWs()
                when (peek()) {
                    ',' -> {
                        pos++
                        skipWs()
                        if (peek() == ']') {
                            throw SyntaxError(pos, "trailing comma before ']'")
                        }
                    }
                    ']' -> {
                        pos++
                        return
                    }
                    else -> throw SyntaxError(
                        pos,
                        "expected ',' or ']' in an array, found '${describe(pos)}'"
                    )
                }
            }
        }

        /** Reads a string and returns its unescaped value. */
        private fun string(): String {
            pos++ // opening quote
            val out = StringBuilder()
            while (true) {
                if (pos >= text.length) throw SyntaxError(pos, "unterminated string")
                val c = text[pos]
                when {
                    c == '"' -> {
                        pos++
                        return out.toString()
                    }
                    c == '\\' -> {
                        if (pos + 1 >= text.length) throw SyntaxError(pos, "unterminated escape")
                        when (val e = text[pos + 1]) {
                            '"' -> out.append('"')
                            '\\' -> out.append('\\')
                            '/' -> out.append('/')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                if (pos + 6 > text.length) throw SyntaxError(pos, "incomplete \\u escape")
                                var code = 0
                                for (i in 2..5) {
                                    val h = hexValue(text[pos + i])
                                        ?: throw SyntaxError(pos + i, "invalid hex digit in \\u escape")
                                    code = code * 16 + h
                                }
                                // Each escape becomes one UTF-16 unit; a pair written as two
                                // escapes is seen as a pair by firstLoneSurrogate.
                                out.append(code.toChar())
                                pos += 4
                            }
                            else -> throw SyntaxError(pos + 1, "invalid escape '\\$e'")
                        }
                        pos += 2
                    }
                    // Only U+0000 to U+001F must be escaped; DEL and higher characters, raw
                    // surrogates included, pass through unchanged.
                    c.code < 0x20 -> throw SyntaxError(
                        pos,
                        "unescaped control character U+${c.code.toString(16).padStart(4, '0')} in a string"
                    )
                    else -> {
                        out.append(c)
                        pos++
                    }
                }
            }
        }

        private fun number() {
            val start = pos
            // A minus must be followed by a digit; "-x" is reported as invalid number '-x'.
            if (peek() == '-') pos++
            // RFC 8259: int = zero / (onenine digits) — no leading zeros.
            when (peek()) {
                '0' -> pos++
                in '1'..'9' -> while (peek() in '0'..'9') pos++
                else -> throw SyntaxError(pos, "invalid number '${text.substring(start, minOf(text.length, pos + 1))}'")
            }
            // A decimal point needs at least one digit after it, so "1." and "1.e5" fail.
            if (peek() == '.') {
                pos++
                if (peek() !in '0'..'9') {
                    throw SyntaxError(pos, "expected a digit after the decimal point")
                }
                while (peek() in '0'..'9') pos++
            }
            if (peek() == 'e' || peek() == 'E') {
                pos++
                if (peek() == '+' || peek() == '-') pos++
                if (peek() !in '0'..'9') {
                    throw SyntaxError(pos, "expected a digit in the exponent")
                }
                while (peek() in '0'..'9') pos++
            }
            // A digit can only follow here after a single `0` ("01"), which
            // is a leading-zero mistake.
            if (peek() in '0'..'9') {
                throw SyntaxError(pos, "leading zeros are not allowed")
            }
        }

        private fun literal(word: String) {
            // The whole word must match, so "nul" fails here, while "nullx" passes and fails later
            // at the 'x'.
            if (text.startsWith(word, pos)) {
                pos += word.length
            } else {
                throw SyntaxError(pos, "unexpected '${describe(pos)}', expected a value")
            }
        }

        // --- string analysis ---------------------------------------------

        /** First lone surrogate (\uD800-\uDFFF without a partner) in [s], null if none. */
        private fun firstLoneSurrogate(s: String): Char? {
            var i = 0
            while (i < s.length) {
                val c = s[i]
                when {
                    c.isHighSurrogate() -> {
                        if (i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                            i += 2
                            continue
                        }
                        return c
                    }
                    c.isLowSurrogate() -> return c
                    else -> i++
                }
            }
            return null
        }

        /**
         * Replaces lone surrogates with U+FFFD so key names can be quoted in
         * messages without reintroducing invalid UTF-16 into this text. The
         * pointer and the diagnosis carry the exact location regardless.
         */
        private fun clean(s: String): String {
            if (firstLoneSurrogate(s) == null) return s
            val out = StringBuilder(s.length)
            var i = 0
            while (i < s.length) {
                var c = s[i]
                when {
                    c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate() -> {
                        out.append(c).append(s[i + 1])
                        i += 2
                    }
                    c.isSurrogate() -> {
                        out.append('\uFFFD')
                        i++
                    }
                    else -> {
                        out.append(c)
                        i++
                    }
                }
            }
            return out.toString()
        }

        private fun reportSurrogate(c: Char, pointer: String) {
            report(
                SpecIssue(
                    path = pointer,
                    code = "json_lone_surrogate",
                    severity = IssueSeverity.ERROR,
                    message = "${JsonPointer.display(pointer)} contains an unpaired surrogate " +
                        "\\u${c.code.toString(16).uppercase().padStart(4, '0')}",
                    hint = "a \\uD800-\\uDFFF escape must be half of a pair; remove it or write the full character"
                )
            )
        }

        // --- lexical helpers ---------------------------------------------

        private fun skipWs() {
            while (pos < text.length) {
                val c = text[pos]
                // Only the four RFC 8259 whitespace characters; a no-break space or a U+FEFF after
                // the start is a syntax error.
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') pos++ else break
            }
        }

        private fun peek(): Char = if (pos < text.length) text[pos] else '\u0000'

        private fun describe(index: Int): String {
            if (index >= text.length) return "end of input"
            val c = text[index]
            return if (c.code < 0x20) "\\u" + c.code.toString(16).padStart(4, '0') else c.toString()
        }

        private fun hexValue(c: Char): Int? = when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> null
        }

        /** 1-based line and column for [index]. */
        private fun lineColumn(index: Int): Pair<Int, Int> {
            var line = 1
            var column = 1
            for (i in 0 until minOf(index, text.length)) {
                if (text[i] == '\n') {
                    line++
                    column = 1
                } else if (!text[i].isLowSurrogate() || i <= 0 || !text[i - 1].isHighSurrogate()) {
                    // A surrogate pair counts as one column.
                    column++
                }
            }
            return line to column
        }
    }

    /** A syntax error carrying the index where it was detected. */
    private class SyntaxError(val index: Int, val reason: String) : Exception(reason)
}
