/*
 * Records imports and Go declarations from each trimmed line that starts with a known keyword,
 * skipping comments, blank lines and the package clause, and using a flag to track an open `import
 * (` group. Functions, structs and interfaces get an end line from ParserUtils.findClosingBrace;
 * the other kinds get none. The symbols are then cut into chunks, and both feed the CodeAnalyzer
 * passes for type relations, call edges and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class GoParser : LanguageParser {
    override val language = "go"

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>(); val imports = mutableListOf<ParsedImport>()
        var inImportBlock = false; var inComment = false

        for ((i, rawLine) in lines.withIndex()) {
            val idx = i + 1; val line = rawLine.trim()
            if (inComment) { if ("*/" in line) inComment = false; continue }
            if (line.startsWith("/*")) { inComment = "*/" !in line; continue }
            if (line.startsWith("//")) continue
            if (line.isEmpty() || line.startsWith("package ")) continue
            if (line.startsWith("import (") || line == "import (") { inImportBlock = true; continue }
            if (inImportBlock) {
                if (line == ")") { inImportBlock = false; continue }
                // Any alias before the quoted path is dropped, so `f "fmt"` records "fmt".
                IMPORT_BLOCK_REGEX.find(line)?.let { imports.add(ParsedImport(it.groupValues[1], "module", idx)) }
                continue
            }
            // Each `continue` ends the line as soon as a pattern matches, so a line yields at most
            // one import or symbol.
            IMPORT_REGEX.find(line)?.let { m -> imports.add(ParsedImport(m.groupValues[1], "module", idx)); continue }
            FUNCTION_REGEX.find(line)?.let { m -> symbols.add(ParsedSymbol(m.groupValues[1], "function", idx, ParserUtils.findClosingBrace(lines, i), ParserUtils.extractSignature(line))); continue }
            STRUCT_REGEX.find(line)?.let { m -> symbols.add(ParsedSymbol(m.groupValues[1], "struct", idx, ParserUtils.findClosingBrace(lines, i), ParserUtils.extractSignature(line))); continue }
            INTERFACE_REGEX.find(line)?.let { m -> symbols.add(ParsedSymbol(m.groupValues[1], "interface", idx, ParserUtils.findClosingBrace(lines, i), ParserUtils.extractSignature(line))); continue }
            // Only the first name after const or var is taken, and these kinds keep the whole
            // trimmed line as their signature.
            TYPE_ALIAS_REGEX.find(line)?.let { m -> symbols.add(ParsedSymbol(m.groupValues[1], "typealias", idx, null, line)); continue }
            CONST_REGEX.find(line)?.let { m -> symbols.add(ParsedSymbol(m.groupValues[1], "constant", idx, null, line)); continue }
            VAR_REGEX.find(line)?.let { m -> symbols.add(ParsedSymbol(m.groupValues[1], "variable", idx, null, line)) }
        }

        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        return LanguageParseResult(symbols, imports, chunks,
            CodeAnalyzer.extractTypeRelations(symbols, language),
            CodeAnalyzer.extractCallEdges(symbols, chunks),
            CodeAnalyzer.computeMetrics(content, symbols, chunks))
    }

    companion object {
        private val IMPORT_REGEX = Regex("""^import\s+(?:\w+\s+)?"([^"]+)"""")
        private val IMPORT_BLOCK_REGEX = Regex("""(?:\w+\s+)?"([^"]+)"""")
        /**
         * The receiver is skipped, so `func (s *Server) Start() error {` gives "Start".
         */
        private val FUNCTION_REGEX = Regex("""^func\s+(?:\([^)]*\)\s*)?(\w+)""")
        private val STRUCT_REGEX = Regex("""^type\s+(\w+)(?:\[.*?\])?\s+struct""")
        private val INTERFACE_REGEX = Regex("""^type\s+(\w+)(?:\[.*?\])?\s+interface""")
        /**
         * The next character must be a word character, `=`, `[` or `*`, so `type ID string` and
         * `type A = B` both count as aliases.
         */
        private val TYPE_ALIAS_REGEX = Regex("""^type\s+(\w+)\s+(?!struct|interface)[\w=\[*]""")
        private val CONST_REGEX = Regex("""^const\s+(\w+)""")
        private val VAR_REGEX = Regex("""^var\s+(\w+)""")
    }
}
