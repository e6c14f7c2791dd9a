/*
 * Pulls imports, annotation types, classes, interfaces, enums and methods out of Java source one
 * trimmed line at a time, after dropping comments, blank lines, the package clause and
 * annotation-only lines. The patterns are tried in a fixed order, and the first one that matches
 * ends the line's handling. Braced declarations get their end from ParserUtils.findClosingBrace,
 * and the symbols are then cut into chunks for the CodeAnalyzer passes.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

class JavaParser : LanguageParser {
    override val language = "java"

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>(); val imports = mutableListOf<ParsedImport>()
        var inComment = false

        for ((i, rawLine) in lines.withIndex()) {
            val idx = i + 1; val line = rawLine.trim()
            if (inComment) { if ("*/" in line) inComment = false; continue }
            if (line.startsWith("/*")) { inComment = "*/" !in line; continue }
            if (line.startsWith("//") || line.isEmpty() || line.startsWith("package ")) continue
            // Annotation-only lines are skipped unless they declare an annotation type with @interface.
            if (line.startsWith("@") && !line.contains("interface") && ANNOTATION_ONLY_REGEX.matches(line)) continue

            // `import static java.util.Map.entry;` records "java.util.Map.entry" tagged "static";
            // all other imports, wildcards included, are tagged "symbol".
            IMPORT_REGEX.find(line)?.let { m -> imports.add(ParsedImport(m.groupValues[2], if (m.groupValues[1].isNotEmpty()) "static" else "symbol", idx)); continue }

            // This check runs before the unanchored type pattern, which would otherwise read
            // `@interface Marker {` as an interface named Marker.
            ANNOTATION_TYPE_REGEX.find(line)?.let { m -> symbols.add(ParsedSymbol(m.groupValues[1], "annotation", idx, ParserUtils.findClosingBrace(lines, i), ParserUtils.extractSignature(line))); continue }

            TYPE_DECL_REGEX.find(line)?.let { m ->
                val kind = detectJavaTypeKind(line)
                symbols.add(ParsedSymbol(m.groupValues[1], kind, idx, ParserUtils.findClosingBrace(lines, i), ParserUtils.extractSignature(line))); continue
            }

            METHOD_REGEX.find(line)?.let { m ->
                val name = m.groupValues[1]
                // prev is the last word before the name and is used to reject calls and
                // instantiations. In `throw new IllegalStateException(msg);` the match is
                // IllegalStateException with prev "new", and in `return compute(x);` it is compute
                // with prev "return".
                val prev = line.substring(0, m.groups[1]!!.range.first).trim().split(Regex("""\s+""")).last()
                // The name check drops statements such as `} else if (ready) {`, where the name
                // found is "if".
                if (name !in listOf("if", "else", "for", "while", "switch", "catch", "return", "new", "throw") && prev !in listOf("return", "new", "throw")) {
                    // An abstract or interface method ending in `;` ends on its own line.
                    val endLine = if (line.contains("{")) ParserUtils.findClosingBrace(lines, i) else idx
                    symbols.add(ParsedSymbol(name, "method", idx, endLine, ParserUtils.extractSignature(line)))
                }
            }
        }

        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        return LanguageParseResult(symbols, imports, chunks,
            CodeAnalyzer.extractTypeRelations(symbols, language),
            CodeAnalyzer.extractCallEdges(symbols, chunks),
            CodeAnalyzer.computeMetrics(content, symbols, chunks))
    }

    private fun detectJavaTypeKind(line: String) = when {
        Regex("""\binterface\b""").containsMatchIn(line) -> "interface"
        Regex("""\benum\b""").containsMatchIn(line) -> "enum"
        else -> "class"
    }

    companion object {
        private val IMPORT_REGEX = Regex("""^import\s+(static\s+)?(.+);""")
        private val ANNOTATION_ONLY_REGEX = Regex("""^(?:@[\w.]+(?:\(.*\))?\s*)+$""")
        private val ANNOTATION_TYPE_REGEX = Regex("""(?:(?:public|private|protected)\s+)?@interface\s+(\w+)""")
        private val TYPE_DECL_REGEX = Regex("""(?:(?:public|private|protected|abstract|static|final|strictfp)\s+)*(?:class|interface|enum)\s+(\w+)""")
        /**
         * Modifiers can also be taken as the return type, so a constructor like `public Point(int
         * x) {` is recorded as a method named Point.
         */
        private val METHOD_REGEX = Regex("""(?:(?:public|private|protected|static|abstract|synchronized|final|native|default)\s+)*(?:[\w<>\[\],\s]+?)\s+(\w+)\s*\(""")
    }
}
