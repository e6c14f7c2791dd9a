/*
 * Scans TypeScript source one trimmed line at a time, recording imports and declarations
 * (interfaces, type aliases, enums, classes, namespaces, functions and arrow functions) by
 * matching a fixed sequence of regexes. Two variables carry state from line to line: one tracks
 * whether the scan is inside a block comment, and the other tracks an import whose braces span
 * several lines. For most declarations, the end line comes from ParserUtils.findClosingBrace. When
 * the scan finishes, the symbol list goes to ParserUtils and CodeAnalyzer, which build chunks,
 * type relations, call edges and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * TypeScript parser - extracts functions, interfaces, types, classes, and imports.
 */
class TypeScriptParser : LanguageParser {
    /**
     * This value is passed to CodeAnalyzer.extractTypeRelations along with the symbols.
     */
    override val language: String = "typescript"

    companion object {
        /**
         * Captures the module specifier of a one-line import with a from clause; for example,
         * import { a } from './x' yields ./x, because the lazy .*? stops at the first from that is
         * followed by a quote.
         */
        private val IMPORT_FROM_REGEX = Regex("""^import\s+.*?from\s+['"]([^'"]+)['"]""")
        /**
         * The quote must follow import directly, so this matches only bare imports such as import
         * './polyfill' and never the from form.
         */
        private val SIDE_EFFECT_IMPORT_REGEX = Regex("""^import\s+['"]([^'"]+)['"]""")
        /**
         * Matches an import line that opens a brace, never closes it and holds no quote, such as
         * import {; the rest of that import is then read through MULTILINE_IMPORT_END_REGEX.
         */
        private val MULTILINE_IMPORT_START_REGEX = Regex("""^import\s+[^'"]*\{[^}]*$""")
        private val MULTILINE_IMPORT_END_REGEX = Regex("""\bfrom\s+['"]([^'"]+)['"]""")
        private val INTERFACE_REGEX = Regex("""^(?:export\s+)?interface\s+(\w+)""")
        private val TYPE_ALIAS_REGEX = Regex("""^(?:export\s+)?type\s+(\w+)""")
        private val ENUM_REGEX = Regex("""^(?:export\s+)?(?:const\s+)?enum\s+(\w+)""")
        private val CLASS_REGEX = Regex("""^(?:export\s+)?(?:default\s+)?(?:abstract\s+)?class\s+(\w+)""")
        private val NAMESPACE_REGEX = Regex("""^(?:export\s+)?(?:namespace|module)\s+(\w+)""")
        private val FUNCTION_REGEX = Regex("""^(?:export\s+)?(?:default\s+)?(?:async\s+)?function\s+(\w+)""")
        /**
         * Matches a const, let or var binding whose value starts with a parenthesis or with one
         * identifier followed by =>, optionally after a type annotation and async; the annotation
         * cannot contain '=', so const f: T = (x) => x still matches.
         */
        private val ARROW_FUNCTION_REGEX = Regex("""^(?:export\s+)?(?:const|let|var)\s+(\w+)\s*(?::\s*[^=]+)?\s*=\s*(?:async\s+)?(?:\(|[\w$]+\s*=>)""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        // pendingImportLine uses 0 to mean no open import, which cannot clash with a real line
        // because line numbers start at 1; otherwise it holds the line where the multi-line import
        // began.
        var inBlockComment = false
        var pendingImportLine = 0

        for ((idx, line) in lines.withIndex()) {
            val lineNum = idx + 1
            val trimmed = line.trim()

            if (inBlockComment) {
                if (trimmed.contains("*/")) {
                    inBlockComment = false
                }
                continue
            }

            if (trimmed.startsWith("/*")) {
                inBlockComment = !trimmed.contains("*/")
                continue
            }

            if (trimmed.startsWith("//") || trimmed.isEmpty()) continue

            // Continuation of an import whose bindings span several lines
            if (pendingImportLine > 0) {
                val endMatch = MULTILINE_IMPORT_END_REGEX.find(trimmed)
                if (endMatch != null) {
                    imports.add(ParsedImport(endMatch.groupValues[1], "module", pendingImportLine))
                    pendingImportLine = 0
                } else if (trimmed.contains("}")) {
                    pendingImportLine = 0
                }
                continue
            }

            // Import detection
            val importFromMatch = IMPORT_FROM_REGEX.find(trimmed)
            if (importFromMatch != null) {
                imports.add(ParsedImport(importFromMatch.groupValues[1], "module", lineNum))
                continue
            }

            val sideEffectMatch = SIDE_EFFECT_IMPORT_REGEX.find(trimmed)
            if (sideEffectMatch != null) {
                imports.add(ParsedImport(sideEffectMatch.groupValues[1], "module", lineNum))
                continue
            }

            if (MULTILINE_IMPORT_START_REGEX.containsMatchIn(trimmed)) {
                pendingImportLine = lineNum
                continue
            }

            // Interface
            val ifaceMatch = INTERFACE_REGEX.find(trimmed)
            if (ifaceMatch != null) {
                // The scan does not skip past endLine, so declarations inside this body, such as
                // nested function statements, are matched again on their own trimmed lines.
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(ifaceMatch.groupValues[1], "interface", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Type alias
            val typeMatch = TYPE_ALIAS_REGEX.find(trimmed)
            if (typeMatch != null) {
                // No end line is passed here; only the start line of the alias is recorded.
                symbols.add(ParsedSymbol(typeMatch.groupValues[1], "typealias", lineNum, signature = ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Enum
            val enumMatch = ENUM_REGEX.find(trimmed)
            if (enumMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(enumMatch.groupValues[1], "enum", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Class
            val classMatch = CLASS_REGEX.find(trimmed)
            if (classMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(classMatch.groupValues[1], "class", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Namespace
            val nsMatch = NAMESPACE_REGEX.find(trimmed)
            if (nsMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(nsMatch.groupValues[1], "namespace", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Function declaration
            val funcMatch = FUNCTION_REGEX.find(trimmed)
            if (funcMatch != null) {
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(funcMatch.groupValues[1], "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Arrow function
            val arrowMatch = ARROW_FUNCTION_REGEX.find(trimmed)
            if (arrowMatch != null) {
                val name = arrowMatch.groupValues[1]
                // A match such as const x = (a + b) * 2; has neither => nor {, so no symbol is
                // added; const add = (a, b) => a + b; ends on its own line, while a body opened
                // with { is traced to its closing brace.
                if (trimmed.contains("=>") || trimmed.contains("{")) {
                    val endLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, idx) else lineNum
                    symbols.add(ParsedSymbol(name, "function", lineNum, endLine, ParserUtils.extractSignature(trimmed)))
                }
                continue
            }

            // Decorators
            if (trimmed.startsWith("@")) {
                continue
            }
        }

        // Chunks are built from the finished symbol list and then feed call-edge extraction and
        // metrics, so this call must come after the scan and before those two calls.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val fileMetrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, fileMetrics)
    }
}
