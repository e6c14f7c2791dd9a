/*
 * Scans C# source line by line with anchored regexes, turning using directives into imports and
 * namespaces, records, interfaces, enums, structs, classes, methods and properties into symbols.
 * Each trimmed line is tried against the patterns in a fixed order, and the continue inside each
 * inline let ends that line's checks, so the first pattern that matches decides the kind. A flag
 * carries block-comment state across lines. After the scan the full symbol list goes to
 * ParserUtils.buildBraceChunks, and symbols and chunks then feed CodeAnalyzer for type relations,
 * call edges and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * C# parser.
 */
class CSharpParser : LanguageParser {

    override val language = "csharp"

    companion object {
        /**
         * The dotted name must be followed directly by ';', so "using static System.Math;" yields
         * System.Math, while alias directives containing '=' and parenthesised using statements do
         * not match.
         */
        private val USING_REGEX = Regex("""^using\s+(?:static\s+)?([\w.]+)\s*;""")
        private val NAMESPACE_REGEX = Regex("""^namespace\s+([\w.]+)""")
        /**
         * The optional struct or class keyword after record means "public record struct Point"
         * captures Point instead of the word struct.
         */
        private val RECORD_REGEX = Regex("""^(?:(?:public|private|protected|internal|sealed|abstract|partial|static)\s+)*record\s+(?:struct\s+|class\s+)?(\w+)""")
        private val INTERFACE_REGEX = Regex("""^(?:(?:public|private|protected|internal|partial)\s+)*interface\s+(\w+)""")
        private val ENUM_REGEX = Regex("""^(?:(?:public|private|protected|internal)\s+)*enum\s+(\w+)""")
        private val STRUCT_REGEX = Regex("""^(?:(?:public|private|protected|internal|readonly|ref|partial)\s+)*struct\s+(\w+)""")
        private val CLASS_REGEX = Regex("""^(?:(?:public|private|protected|internal|sealed|abstract|partial|static)\s+)*class\s+(\w+)""")
        /**
         * At least one modifier is required, then a lazily matched return type, whitespace, the
         * name and '('; "public async Task<int> Load(string id)" captures Load, while a
         * constructor such as "public Foo(int x)" has no separate return type and does not match.
         */
        private val METHOD_REGEX = Regex("""^(?:(?:public|private|protected|internal|static|virtual|override|abstract|async|sealed|new|extern|partial)\s+)+(?:[\w<>\[\]?,\s]+?)\s+(\w+)\s*\(""")
        /**
         * The type may not contain spaces and '{' must follow the name on the same line, so
         * "public int Count { get; set; }" captures Count but an expression-bodied "=>" property
         * does not match.
         */
        private val PROPERTY_REGEX = Regex("""^(?:(?:public|private|protected|internal|static|virtual|override|abstract|sealed|new)\s+)+[\w<>\[\]?,]+\s+(\w+)\s*\{""")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        var inMultiComment = false
        for ((i, line) in lines.withIndex()) {
            val lineNum = i + 1
            val t = line.trim()
            // Inside a block comment, every line up to and including the one containing the
            // closing marker is skipped, including any code after that marker.
            if (inMultiComment) { if (t.contains("*/")) inMultiComment = false; continue }
            // A line opening a block comment is skipped whole; the flag is set only when the
            // comment does not close on the same line.
            if (t.startsWith("/*")) { if (!t.contains("*/")) inMultiComment = true; continue }
            // Lines that start with '[' and contain no '=' are treated as attribute lines and
            // skipped; bracket lines containing '=' still go through the patterns.
            if (t.startsWith("//") || t.isEmpty() || (t.startsWith("[") && !t.contains("="))) continue

            // Because let is inline, this continue moves the for loop to the next line, so a using
            // line is never tested as a symbol.
            USING_REGEX.find(t)?.let { match -> imports.add(ParsedImport(name = match.groupValues[1], kind = "module", lineNumber = lineNum)); continue }
            NAMESPACE_REGEX.find(t)?.let { match ->
                val end = if (t.contains("{")) ParserUtils.findClosingBrace(lines, i) else null
                // The end line stays null when '{' is not on the declaration line, as with a
                // file-scoped "namespace App;".
                symbols.add(ParsedSymbol(name = match.groupValues[1], kind = "namespace", lineNumber = lineNum, endLine = end, signature = ParserUtils.extractSignature(t)))
                continue
            }
            // Without '{' on the line the record is treated as one line, e.g. "public record
            // Point(int X, int Y);" gets endLine equal to its own line.
            RECORD_REGEX.find(t)?.let { match ->
                val end = if (t.contains("{")) ParserUtils.findClosingBrace(lines, i) else lineNum
                symbols.add(ParsedSymbol(name = match.groupValues[1], kind = "record", lineNumber = lineNum, endLine = end, signature = ParserUtils.extractSignature(t)))
                continue
            }
            // Interfaces, enums, structs and classes call findClosingBrace without first checking
            // where the opening brace is.
            INTERFACE_REGEX.find(t)?.let { match ->
                val end = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name = match.groupValues[1], kind = "interface", lineNumber = lineNum, endLine = end, signature = ParserUtils.extractSignature(t)))
                continue
            }
            ENUM_REGEX.find(t)?.let { match ->
                val end = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name = match.groupValues[1], kind = "enum", lineNumber = lineNum, endLine = end, signature = ParserUtils.extractSignature(t)))
                continue
            }
            STRUCT_REGEX.find(t)?.let { match ->
                val end = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name = match.groupValues[1], kind = "struct", lineNumber = lineNum, endLine = end, signature = ParserUtils.extractSignature(t)))
                continue
            }
            CLASS_REGEX.find(t)?.let { match ->
                val end = ParserUtils.findClosingBrace(lines, i)
                symbols.add(ParsedSymbol(name = match.groupValues[1], kind = "class", lineNumber = lineNum, endLine = end, signature = ParserUtils.extractSignature(t)))
                continue
            }
            METHOD_REGEX.find(t)?.let { match ->
                val name = match.groupValues[1]
                // A name in this keyword list adds no symbol but still hits the continue below, so
                // the property pattern is never tried for that line.
                if (name !in listOf("if", "else", "for", "foreach", "while", "switch", "catch", "return", "new", "throw", "using")) {
                    val braceOnNextLine = lines.getOrNull(i + 1)?.trim()?.startsWith("{") == true
                    // With '{' on this line or the next, the body end is searched; otherwise, as
                    // in "public abstract void Run();", endLine is the declaration line.
                    val end = if (t.contains("{") || braceOnNextLine) ParserUtils.findClosingBrace(lines, i) else lineNum
                    symbols.add(ParsedSymbol(name = name, kind = "method", lineNumber = lineNum, endLine = end, signature = ParserUtils.extractSignature(t)))
                }
                continue
            }
            PROPERTY_REGEX.find(t)?.let { match ->
                val name = match.groupValues[1]
                // Property symbols carry no endLine, and get or set captured as a name are
                // dropped.
                if (name !in listOf("if", "else", "for", "foreach", "while", "switch", "get", "set"))
                    symbols.add(ParsedSymbol(name = name, kind = "property", lineNumber = lineNum, signature = ParserUtils.extractSignature(t)))
            }
        }
        // Chunks are built only after every symbol is known, and both call-edge extraction and
        // metrics depend on them.
        val chunks        = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges     = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics       = CodeAnalyzer.computeMetrics(content, symbols, chunks)
        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }
}
