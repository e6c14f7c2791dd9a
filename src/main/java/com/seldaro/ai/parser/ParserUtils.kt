package com.seldaro.ai.parser

internal object ParserUtils {

    /** Finds the line *after* the closing brace of a block starting at [fromLine]. */
    fun findClosingBrace(lines: List<String>, fromLine: Int, declEnd: Boolean = false): Int {
        var depth = 0
        var started = false
        var parens = 0
        for (i in fromLine until lines.size) {
            for (ch in lines[i]) {
                if (ch == '{') { depth++; started = true }
                if (ch == '}') depth--
                if (ch == '(') parens++
                if (ch == ')') parens--
            }
            // The returned value is the 0-based index after the closing line, which equals that
            // line's 1-based number. Every brace character counts, and a block opened and closed
            // on one line ends there.
            if (started && depth <= 0) return i + 1
            // With declEnd, a declaration that completes on this line without opening a brace ends
            // here, unless the next line goes on with a brace, a call chain or an accessor.
            if (declEnd && !started && parens <= 0 && lines[i].trimEnd().lastOrNull() !in listOf(',', '=', ':') &&
                lines.getOrNull(i + 1)?.trimStart()?.contains(DECL_GOES_ON) != true) return i + 1
        }
        // With no opening brace, the block is just the start line.
        return fromLine + 1
    }

    /** Finds the end of an indentation-delimited block beginning at the symbol line. */
    fun findIndentEnd(lines: List<String>, fromLine: Int, baseIndent: Int): Int {
        for (i in fromLine + 1 until lines.size) {
            val line = lines[i]
            if (line.isBlank()) continue
            val indentEnd = line.indexOfFirst { it != ' ' && it != '\t' }.let { if (it < 0) line.length else it }
            // Tabs count as one column. The returned index is exclusive, so trailing blank lines
            // before a dedent stay in the block.
            if (indentEnd <= baseIndent) return i
        }
        return lines.size
    }

    private val DECL_GOES_ON = Regex("""^(?:[{.]|(?:(?:private|protected|internal|public)\s+)?[gs]et\b)""")

    fun extractSignature(line: String): String =
        line.substringBefore("{").trim()

    /** Build brace-delimited chunks, one per symbol, ending at its end line or its closing brace. */
    fun buildBraceChunks(lines: List<String>, symbols: List<ParsedSymbol>): List<ParsedChunk> {
        val chunks = mutableListOf<ParsedChunk>()
        symbols.forEachIndexed { idx, sym ->
            val startIdx = sym.lineNumber - 1
            if (startIdx < 0 || startIdx >= lines.size) return@forEachIndexed
            val endIdx = sym.endLine ?: findClosingBrace(lines, startIdx, declEnd = true)
            // A symbol's own endLine may run past the file, so the slice end is clamped.
            val body = lines.subList(startIdx, endIdx.coerceAtMost(lines.size)).joinToString("\n")
            chunks += ParsedChunk(sym.name, sym.kind, sym.lineNumber, endIdx, body, idx)
        }
        return chunks
    }

    /** Build indent-delimited chunks. */
    fun buildIndentChunks(lines: List<String>, symbols: List<ParsedSymbol>): List<ParsedChunk> {
        val chunks = mutableListOf<ParsedChunk>()
        symbols.forEachIndexed { idx, sym ->
            val startIdx = sym.lineNumber - 1
            if (startIdx < 0 || startIdx >= lines.size) return@forEachIndexed
            val baseIndent = lines[startIdx].takeWhile { it == ' ' || it == '\t' }.length
            val endIdx = sym.endLine ?: findIndentEnd(lines, startIdx, baseIndent)
            val body = lines.subList(startIdx, endIdx.coerceAtMost(lines.size)).joinToString("\n")
            chunks += ParsedChunk(sym.name, sym.kind, sym.lineNumber, endIdx, body, idx)
        }
        return chunks
    }

    /** Max windows a single file may contribute, across all its gaps. */
    const val MAX_WINDOWS_PER_FILE = 400

    /** Reserved [ParsedChunk.kind] for file-content windows in the gaps outside symbols. */
    const val WINDOW_CHUNK_KIND = "window"
    const val WINDOW_LINES = 60
    const val WINDOW_OVERLAP_LINES = 10

    /**
     * Sliding line windows over the lines that sit *between* [covered] symbol chunks. The symbol chunks
     * keep their exact boundaries and are never overlapped here.
     *
     * Blank-only windows are dropped; at most [maxWindows] windows are built.
     */
    fun buildWindowChunks(
        lines: List<String>,
        covered: List<ParsedChunk>,
        windowLines: Int = WINDOW_LINES,
        overlapLines: Int = WINDOW_OVERLAP_LINES,
        maxWindows: Int = MAX_WINDOWS_PER_FILE,
    ): List<ParsedChunk> {
        if (lines.isEmpty() || windowLines <= 0) return emptyList()

        val inSymbol = BooleanArray(lines.size)
        for (c in covered) {
            // startLine is 1-based inclusive and endLine doubles as the exclusive 0-based end.
            for (i in (c.startLine - 1).coerceAtLeast(0) until c.endLine.coerceAtMost(lines.size)) {
                inSymbol[i] = true
            }
        }

        // With the defaults, stride is 60 - 10 = 50; the floor of 1 keeps the loop advancing when
        // overlap is not smaller than the window.
        val stride = (windowLines - overlapLines).coerceAtLeast(1)
        val out = mutableListOf<ParsedChunk>()
        var i = 0
        while (i < lines.size && out.size < maxWindows) {
            if (inSymbol[i]) { i++; continue }
            var gapEnd = i
            while (gapEnd < lines.size && !inSymbol[gapEnd]) gapEnd++   // [i, gapEnd): one symbol-free gap
            var wStart = i
            while (wStart < gapEnd && out.size < maxWindows) {
                // A 120-line gap yields windows [0,60), [50,110) and [100,120); the last is cut at
                // the gap edge.
                val wEnd = (wStart + windowLines).coerceAtMost(gapEnd)
                val slice = lines.subList(wStart, wEnd)
                // Skipped blank windows do not count toward maxWindows.
                if (slice.any { it.isNotBlank() }) {
                    out += ParsedChunk(
                        name = "lines ${wStart + 1}-$wEnd",
                        kind = WINDOW_CHUNK_KIND,
                        startLine = wStart + 1,
                        endLine = wEnd,
                        content = slice.joinToString("\n"),
                        symbolIndex = null,
                    )
                }
                if (wEnd >= gapEnd) break
                wStart += stride
            }
            i = gapEnd
        }
        return out
    }
}
