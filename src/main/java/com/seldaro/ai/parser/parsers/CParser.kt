/*
 * Extracts symbols and includes from C, C++ and Objective-C source by matching each trimmed line
 * against an ordered series of regular expressions, without building a syntax tree. parse skips
 * comments, records a symbol for the first pattern that matches a line, and finds where a
 * declaration ends by scanning for a brace or an @end. Each line is checked on its own, so members
 * inside a class or namespace become separate symbols. The collected symbols then feed ParserUtils
 * and CodeAnalyzer, which produce chunks, type relations, call edges and metrics.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Line-by-line parser.
 * Handles C, C++, and Objective-C via the language parameter.
 */
class CParser(override val language: String = "c") : LanguageParser {

    override fun parse(content: String): LanguageParseResult {
        val lines = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()
        var inBlockComment = false

        for (i in lines.indices) {
            val lineNum = i + 1
            var trimmed = lines[i].trim()

            if (inBlockComment) {
                if (!trimmed.contains("*/")) continue
                inBlockComment = false
                trimmed = trimmed.substringAfter("*/").trim()
            }
            if (trimmed.startsWith("/*")) {
                inBlockComment = !trimmed.contains("*/")
                if (inBlockComment) continue
                trimmed = trimmed.substringAfter("*/").trim()
            }
            if (trimmed.startsWith("//") || trimmed.isEmpty()) continue

            // #include / #import
            val inclMatch = INCLUDE_REGEX.find(trimmed)
            if (inclMatch != null) {
                val pathStr = inclMatch.groupValues[1]
                // The kind depends only on whether the line contains "<". For example, #include
                // <stdio.h> gives ("stdio.h", "system") and #include "util.h" gives ("util.h",
                // "file").
                val kind = when {
                    trimmed.contains("<") -> "system"
                    else -> "file"
                }
                imports.add(ParsedImport(pathStr, kind, lineNum))
                continue
            }

            // #define macros
            val macroMatch = MACRO_REGEX.find(trimmed)
            if (macroMatch != null) {
                symbols.add(ParsedSymbol(macroMatch.groupValues[1], "macro", lineNum, signature = trimmed))
                continue
            }

            if (trimmed.startsWith("#")) continue // skip other preprocessor directives

            // Objective-C specific
            val objcInterface = OBJC_INTERFACE_REGEX.find(trimmed)
            if (objcInterface != null) {
                val end = findObjCEnd(lines, i)
                val sig = ParserUtils.extractSignature(trimmed)
                symbols.add(ParsedSymbol(objcInterface.groupValues[1], "class", lineNum, end, sig))
                continue
            }

            val objcImpl = OBJC_IMPLEMENTATION_REGEX.find(trimmed)
            if (objcImpl != null) {
                val end = findObjCEnd(lines, i)
                val sig = ParserUtils.extractSignature(trimmed)
                symbols.add(ParsedSymbol(objcImpl.groupValues[1], "class", lineNum, end, sig))
                continue
            }

            // Namespace (C++)
            val nsMatch = NAMESPACE_REGEX.find(trimmed)
            if (nsMatch != null) {
                val end = ParserUtils.findClosingBrace(lines, i)
                val sig = ParserUtils.extractSignature(trimmed)
                symbols.add(ParsedSymbol(nsMatch.groupValues[1], "namespace", lineNum, end, sig))
                continue
            }

            // Class (C++)
            val classMatch = CLASS_DECL_REGEX.find(trimmed)
            if (classMatch != null) {
                val end = ParserUtils.findClosingBrace(lines, i)
                val sig = ParserUtils.extractSignature(trimmed)
                symbols.add(ParsedSymbol(classMatch.groupValues[1], "class", lineNum, end, sig))
                continue
            }

            // Struct
            val structMatch = STRUCT_REGEX.find(trimmed)
            // This check runs before the typedef check, so "typedef struct Node Node;" is recorded
            // as struct Node rather than as a typedef.
            if (structMatch != null) {
                val end = ParserUtils.findClosingBrace(lines, i)
                val sig = ParserUtils.extractSignature(trimmed)
                symbols.add(ParsedSymbol(structMatch.groupValues[1], "struct", lineNum, end, sig))
                continue
            }

            // Typedef
            val typedefMatch = TYPEDEF_REGEX.find(trimmed)
            if (typedefMatch != null) {
                symbols.add(ParsedSymbol(typedefMatch.groupValues[1], "typedef", lineNum, signature = trimmed))
                continue
            }

            // Enum
            val enumMatch = ENUM_REGEX.find(trimmed)
            if (enumMatch != null) {
                val end = ParserUtils.findClosingBrace(lines, i)
                val sig = ParserUtils.extractSignature(trimmed)
                symbols.add(ParsedSymbol(enumMatch.groupValues[1], "enum", lineNum, end, sig))
                continue
            }

            // Function (conservative — require return type + parens)
            val funcMatch = FUNCTION_REGEX.find(trimmed)
            if (funcMatch != null) {
                val name = funcMatch.groupValues[1]
                // The function pattern also matches control statements. For example, "else if (x)
                // {" captures "if" as the name, and this list discards it.
                val excluded = listOf("if", "else", "for", "while", "switch", "return", "case", "do", "sizeof", "typeof")
                if (name !in excluded) {
                    // When the opening brace is not on this line, for example when it starts the
                    // next line, the range ends at the start line.
                    val end = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, i) else lineNum
                    val sig = ParserUtils.extractSignature(trimmed)
                    symbols.add(ParsedSymbol(name, "function", lineNum, end, sig))
                }
            }
        }

        // Chunks must be built first, because both call-edge extraction and metrics take them as
        // input.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

    private fun findObjCEnd(lines: List<String>, fromLine: Int): Int {
        for (i in fromLine + 1 until lines.size) {
            if (lines[i].trim() == "@end") return i + 1
        }
        return lines.size
    }

    companion object {
        private val INCLUDE_REGEX = Regex("""^#(?:include|import)\s+[<"]([^>"]+)[>"]""")
        private val MACRO_REGEX = Regex("""^#define\s+(\w+)""")
        private val OBJC_INTERFACE_REGEX = Regex("""^@interface\s+(\w+)""")
        private val OBJC_IMPLEMENTATION_REGEX = Regex("""^@implementation\s+(\w+)""")
        private val NAMESPACE_REGEX = Regex("""^namespace\s+(\w+)""")
        private val CLASS_DECL_REGEX = Regex("""^(?:template\s*<[^>]*>\s*)?class\s+(\w+)""")
        /**
         * The lookahead rejects a struct name followed by optional * or & and then a call. This
         * leaves "struct Foo *make(void) {" for the function pattern, which captures make.
         */
        private val STRUCT_REGEX = Regex("""^(?:typedef\s+)?struct\s+(\w+)\b(?![\s*&]*\w+\s*\()""")
        private val TYPEDEF_REGEX = Regex("""^typedef\s+.+\s+(\w+)\s*;""")
        private val ENUM_REGEX = Regex("""^(?:typedef\s+)?enum\s+(\w+)""")
        /**
         * The pattern needs at least one return-type token, a name, and "(" with no ";" later on
         * the line. So "static int add(int a) {" yields add, while the prototype "int add(int a);"
         * is skipped.
         */
        private val FUNCTION_REGEX = Regex("""^(?:(?:static|inline|extern|virtual|explicit|constexpr)\s+)*[\w*&:<>,\s]+?\s+\*?(\w+)\s*\([^;]*$""")
    }
}
