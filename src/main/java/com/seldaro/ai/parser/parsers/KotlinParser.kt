/*
 * Scans Kotlin source one line at a time, skipping comments, blank lines, the package line and
 * annotation-only lines, and records imports and declarations with a fixed set of regexes. The
 * first regex that matches ends work on that line. For class-like declarations,
 * detectKotlinClassKind decides the kind from keywords on the matched line. End lines for braced
 * bodies come from ParserUtils.findClosingBrace. The results then go through
 * ParserUtils.buildBraceChunks and CodeAnalyzer, in the same order as the other brace-based
 * parsers.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Kotlin parser. Extracts imports, classes (data/sealed/abstract/enum/annotation), objects,
 * interfaces, companion objects, typealiases, functions, and properties using line-based regexes.
 */
class KotlinParser : LanguageParser {

    override val language = "kotlin"

    companion object {
        /**
         * Captures the rest of the line, so import a.b.C as D records a.b.C as D.
         */
        private val IMPORT_REGEX = Regex("^import\\s+(.+)$")
        /**
         * Not anchored, so modifiers may come first: private data class Foo( captures Foo. A bare
         * companion object { fails here because no name follows, while companion object Factory {
         * matches with name Factory.
         */
        private val CLASS_DECL_REGEX = Regex(
            "(?:^|\\s)(?:data\\s+class|sealed\\s+class|abstract\\s+class|open\\s+class|" +
            "enum\\s+class|annotation\\s+class|class|object|interface)\\s+(\\w+)"
        )
        private val COMPANION_OBJECT_REGEX = Regex("companion\\s+object")
        private val TYPEALIAS_REGEX = Regex("^(?:(?:private|internal|public)\\s+)?typealias\\s+(\\w+)")
        /**
         * Skips type parameters and receiver types: fun <T> List<T>.second() captures second.
         */
        private val FUNCTION_REGEX = Regex(
            "(?:(?:suspend|override|open|abstract|private|internal|public|protected|inline|infix|operator|tailrec)\\s+)*" +
            "fun\\s+(?:<[^>]+>\\s*)?(?:\\w+(?:<[^>]*>)?\\??\\.)*(\\w+)"
        )
        /**
         * Lines are trimmed and function bodies are not skipped, so local val and var lines inside
         * bodies are also recorded as properties.
         */
        private val PROPERTY_REGEX = Regex(
            "^(?:(?:override|open|abstract|private|internal|public|protected|lateinit|const|lazy)\\s+)*" +
            "(?:val|var)\\s+(\\w+)"
        )
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        var inBlockComment = false

        for (i in lines.indices) {
            val lineNumber = i + 1
            val trimmed = lines[i].trim()

            if (inBlockComment) {
                if (trimmed.contains("*/")) inBlockComment = false
                continue
            }
            if (trimmed.startsWith("/*")) { inBlockComment = !trimmed.contains("*/"); continue }
            if (trimmed.startsWith("//")) continue
            if (trimmed.isEmpty()) continue

            // Import detection
            IMPORT_REGEX.find(trimmed)?.let {
                // Imports are tagged "symbol" here, where the JavaScript and Lua parsers use
                // "module".
                imports.add(ParsedImport(it.groupValues[1].trim(), "symbol", lineNumber))
                continue
            }

            // Skip annotations-only lines and package declaration
            if (trimmed.startsWith("package ") || trimmed.startsWith("@") && !trimmed.contains("class") && !trimmed.contains("fun")) continue

            // Class/object/interface detection
            CLASS_DECL_REGEX.find(trimmed)?.let {
                val name = it.groupValues[1]
                val kind = detectKotlinClassKind(trimmed)
                val closingLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name, kind, lineNumber, closingLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Companion object
            COMPANION_OBJECT_REGEX.find(trimmed)?.let {
                val closingLine = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol("companion", "object", lineNumber, closingLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Typealias
            TYPEALIAS_REGEX.find(trimmed)?.let {
                // The signature is the whole trimmed line rather than the result of
                // extractSignature.
                symbols.add(ParsedSymbol(it.groupValues[1], "typealias", lineNumber, signature = trimmed))
                continue
            }

            // Function detection
            FUNCTION_REGEX.find(trimmed)?.let {
                val name = it.groupValues[1]
                // An expression body such as fun f() = 1 has no brace, so it ends on its own line.
                val closingLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, i) else lineNumber
                symbols.add(ParsedSymbol(name, "function", lineNumber, closingLine, ParserUtils.extractSignature(trimmed)))
                continue
            }

            // Property declaration
            PROPERTY_REGEX.find(trimmed)?.let {
                // No continue is needed because this is the last check; properties get no endLine.
                symbols.add(ParsedSymbol(it.groupValues[1], "property", lineNumber, signature = ParserUtils.extractSignature(trimmed)))
            }
        }

        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, this.language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    /**
     * Substring checks run in order, so open class and inner class fall through to "class".
     * Interface and object use word boundaries, so class objectives stays "class" while fun
     * interface gives "interface".
     */
    private fun detectKotlinClassKind(line: String): String = when {
        line.contains("data class") -> "data_class"
        line.contains("sealed class") -> "sealed_class"
        line.contains("abstract class") -> "abstract_class"
        line.contains("enum class") -> "enum"
        line.contains("annotation class") -> "annotation"
        Regex("\\binterface\\b").containsMatchIn(line) -> "interface"
        Regex("\\bobject\\b").containsMatchIn(line) -> "object"
        else -> "class"
    }
}
