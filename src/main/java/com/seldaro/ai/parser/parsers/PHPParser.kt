/*
 * Scans PHP source one line at a time and records namespace, use and require/include lines as
 * imports, and trait, interface, class, enum, function and constant declarations as symbols.
 * Comment lines, blank lines and the bare open and close tags are dropped first. Each remaining
 * line is tried against the patterns in a fixed order. The collected symbols then drive
 * brace-based chunking, and CodeAnalyzer turns symbols and chunks into type relations, call edges
 * and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class PHPParser : LanguageParser {

    override val language = "php"

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        // Set when a block comment opens without closing on the same line. Every following line up
        // to and including the one holding the closing marker is skipped, even if code follows
        // that marker.
        var inBlockComment = false

        for (i in lines.indices) {
            val lineNum = i + 1
            val line = lines[i]
            val trimmed = line.trim()

            if (inBlockComment) {
                if (trimmed.contains("*/")) inBlockComment = false
                continue
            }
            if (trimmed.startsWith("/*") || trimmed.startsWith("/**")) {
                inBlockComment = !trimmed.contains("*/") || trimmed.endsWith("/*")
                continue
            }
            if (trimmed.startsWith("//") || trimmed.startsWith("#")) continue
            if (trimmed.isEmpty() || trimmed == "<?php" || trimmed == "?>") continue

            // Patterns run on the trimmed line, so indented methods and class constants match too.
            // Every branch ends with continue, so a line yields at most one entry and the order of
            // checks decides which kind wins.
            NAMESPACE_REGEX.find(trimmed)?.let { match ->
                imports.add(ParsedImport(match.groupValues[1], "namespace", lineNum))
                continue
            }

            // Also matches a trait inclusion such as "use Foo;" inside a class body. The capture
            // stops at the first character that is neither a word character nor a backslash, so
            // "use A\B as C" records "A\B".
            USE_REGEX.find(trimmed)?.let { match ->
                imports.add(ParsedImport(match.groupValues[1], "symbol", lineNum))
                continue
            }

            // Only a quoted path directly after the keyword and whitespace is captured; a
            // parenthesised or concatenated path does not match.
            REQUIRE_REGEX.find(trimmed)?.let { match ->
                imports.add(ParsedImport(match.groupValues[1], "file", lineNum))
                continue
            }

            TRAIT_REGEX.find(trimmed)?.let { match ->
                val end = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(match.groupValues[1], "trait", lineNum, end, ParserUtils.extractSignature(trimmed)))
                continue
            }

            INTERFACE_REGEX.find(trimmed)?.let { match ->
                val end = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(match.groupValues[1], "interface", lineNum, end, ParserUtils.extractSignature(trimmed)))
                continue
            }

            CLASS_DECL_REGEX.find(trimmed)?.let { match ->
                val end = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(match.groupValues[1], "class", lineNum, end, ParserUtils.extractSignature(trimmed)))
                continue
            }

            ENUM_REGEX.find(trimmed)?.let { match ->
                val end = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(match.groupValues[1], "enum", lineNum, end, ParserUtils.extractSignature(trimmed)))
                continue
            }

            FUNCTION_REGEX.find(trimmed)?.let { match ->
                // Abstract/interface methods have no body, so they end on their own line
                val end = if (hasBody(lines, i)) ParserUtils.findClosingBrace(lines, i) else lineNum
                symbols.add(ParsedSymbol(match.groupValues[1], "function", lineNum, end, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Constants have no body, so the end line is null and the whole trimmed line serves as
            // the signature.
            CONST_REGEX.find(trimmed)?.let { match ->
                symbols.add(ParsedSymbol(match.groupValues[1], "constant", lineNum, null, trimmed))
                continue
            }
        }

        // Chunks need the complete symbol list, and call edges and metrics both read the chunks,
        // so these steps must run in this order.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val fileMetrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(
            symbols = symbols,
            imports = imports,
            chunks = chunks,
            typeRelations = typeRelations,
            callEdges = callEdges,
            metrics = fileMetrics,
        )
    }

    /**
     * Walks forward from the declaration and decides by whichever of '{' or ';' comes first.
     * "abstract function f();" hits ';' and returns false, while a signature whose '{' sits on a
     * later line returns true. Running out of lines returns false.
     */
    private fun hasBody(lines: List<String>, start: Int): Boolean {
        for (j in start until lines.size) {
            val brace = lines[j].indexOf('{')
            val semi = lines[j].indexOf(';')
            if (brace >= 0 && (semi < 0 || brace < semi)) return true
            if (semi >= 0) return false
        }
        return false
    }

    companion object {
        private val NAMESPACE_REGEX = Regex("""^namespace\s+([\w\\]+)""")
        private val USE_REGEX = Regex("""^use\s+([\w\\]+)""")
        private val REQUIRE_REGEX = Regex("""^(?:require|require_once|include|include_once)\s+['"]([^'"]+)['"]""")
        private val TRAIT_REGEX = Regex("""^(?:(?:abstract|final)\s+)?trait\s+(\w+)""")
        private val INTERFACE_REGEX = Regex("""^interface\s+(\w+)""")
        private val CLASS_DECL_REGEX = Regex("""^(?:(?:abstract|final)\s+)?class\s+(\w+)""")
        private val ENUM_REGEX = Regex("""^enum\s+(\w+)""")
        private val FUNCTION_REGEX = Regex("""^(?:(?:public|private|protected|static|abstract|final)\s+)*function\s+(\w+)""")
        private val CONST_REGEX = Regex("""^(?:(?:public|private|protected)\s+)?const\s+(\w+)""")
    }
}
