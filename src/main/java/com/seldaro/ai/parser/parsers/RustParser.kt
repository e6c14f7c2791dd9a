/*
 * Reads Rust source line by line and strips closed leading attributes. It skips comments and blank
 * lines and matches the rest against anchored patterns, stopping at the first hit. Brace-bodied
 * items get an end line from ParserUtils.findClosingBrace, while one-line items get their own line
 * or none. The collected symbols feed brace chunking and the shared CodeAnalyzer passes.
 */
package com.seldaro.ai.parser.parsers

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.ParserUtils

/**
 * Parser Rust: fn, struct, enum, trait, impl, type, const, static, use, mod.
 */
class RustParser : LanguageParser {

    override val language = "rust"

    companion object {
        private val USE_REGEX        = Regex("^(?:pub\\s+)?use\\s+(.+);")
        private val MOD_REGEX        = Regex("^(?:pub\\s+)?mod\\s+(\\w+)")
        /**
         * impl<T> Display for Wrapper<T> captures Display and Wrapper; generic arguments after the
         * type name are dropped.
         */
        private val IMPL_REGEX       = Regex("^(?:unsafe\\s+)?impl(?:<[^>]*>)?\\s+(?:(\\w+)\\s+for\\s+)?(\\w+)")
        private val TRAIT_REGEX      = Regex("^(?:pub(?:\\([^)]*\\))?\\s+)?(?:unsafe\\s+)?trait\\s+(\\w+)")
        /**
         * The optional pub(...) group accepts visibility forms such as pub(crate) and pub(super).
         */
        private val STRUCT_REGEX     = Regex("^(?:pub(?:\\([^)]*\\))?\\s+)?struct\\s+(\\w+)")
        private val ENUM_REGEX       = Regex("^(?:pub(?:\\([^)]*\\))?\\s+)?enum\\s+(\\w+)")
        /**
         * Any run of async, unsafe, const or extern "C" qualifiers may precede fn, so pub const
         * unsafe fn f is a function.
         */
        private val FUNCTION_REGEX   = Regex("^(?:pub(?:\\([^)]*\\))?\\s+)?(?:(?:async|unsafe|const|extern\\s+\"[^\"]*\")\\s+)*fn\\s+(\\w+)")
        private val TYPE_ALIAS_REGEX = Regex("^(?:pub(?:\\([^)]*\\))?\\s+)?type\\s+(\\w+)")
        private val CONST_REGEX      = Regex("^(?:pub(?:\\([^)]*\\))?\\s+)?const\\s+(\\w+)")
        private val STATIC_REGEX     = Regex("^(?:pub(?:\\([^)]*\\))?\\s+)?static\\s+(?:mut\\s+)?(\\w+)")
        /**
         * Closed attributes at the start of a line: `#[inline] fn run` leaves `fn run`.
         */
        private val LEADING_ATTR_REGEX = Regex("^(?:#!?\\[[^\\]]*\\]\\s*)+")
    }

    override fun parse(content: String): LanguageParseResult {
        val lines   = content.split("\n")
        val symbols = mutableListOf<ParsedSymbol>()
        val imports = mutableListOf<ParsedImport>()

        var inBlockComment = false

        lines.forEachIndexed { idx, line ->
            val ln      = idx + 1
            // #[inline] fn run becomes fn run, and a line holding only closed attributes becomes
            // empty and is skipped.
            val trimmed = line.trim().replace(LEADING_ATTR_REGEX, "")

            if (inBlockComment) {
                if (trimmed.contains("*/")) inBlockComment = false
                return@forEachIndexed
            }
            when {
                // A comment that opens and closes on one line leaves inBlockComment false, so the
                // next line is parsed.
                trimmed.startsWith("/*") -> { inBlockComment = !trimmed.contains("*/"); return@forEachIndexed }
                trimmed.startsWith("//") -> return@forEachIndexed
                trimmed.isEmpty()        -> return@forEachIndexed
                // A #[ left after stripping is an attribute whose ] is not on this line.
                trimmed.startsWith("#[") || trimmed.startsWith("#![") -> return@forEachIndexed
            }

            // Only a use ending with ; on the same line is recorded; use std::io::{self, Read};
            // captures std::io::{self, Read}.
            USE_REGEX.find(trimmed)?.let {
                imports.add(ParsedImport(it.groupValues[1], "symbol", ln))
                return@forEachIndexed
            }

            // mod tests; has no body, so its end line is its own line.
            MOD_REGEX.find(trimmed)?.let { m ->
                val endLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, idx) else ln
                symbols.add(ParsedSymbol(m.groupValues[1], "module", ln, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            IMPL_REGEX.find(trimmed)?.let { m ->
                val traitName = m.groupValues[1]
                val typeName  = m.groupValues[2]
                // With no for clause the optional first group is empty, so the name is just the
                // type.
                val name      = if (traitName.isNotEmpty()) "$traitName for $typeName" else typeName
                val endLine   = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(name, "impl", ln, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            TRAIT_REGEX.find(trimmed)?.let { m ->
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(m.groupValues[1], "trait", ln, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Unit and tuple structs such as struct P(i32, i32); have no brace and end on their
            // own line.
            STRUCT_REGEX.find(trimmed)?.let { m ->
                val endLine = if (trimmed.contains("{")) ParserUtils.findClosingBrace(lines, idx) else ln
                symbols.add(ParsedSymbol(m.groupValues[1], "struct", ln, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            ENUM_REGEX.find(trimmed)?.let { m ->
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(m.groupValues[1], "enum", ln, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Tried before CONST_REGEX, which would read pub const fn new as a constant named fn.
            FUNCTION_REGEX.find(trimmed)?.let { m ->
                val endLine = ParserUtils.findClosingBrace(lines, idx)
                symbols.add(ParsedSymbol(m.groupValues[1], "function", ln, endLine, ParserUtils.extractSignature(trimmed)))
                return@forEachIndexed
            }

            // Aliases, constants and statics are single-line symbols with no end line and the
            // whole trimmed line as signature.
            TYPE_ALIAS_REGEX.find(trimmed)?.let {
                symbols.add(ParsedSymbol(it.groupValues[1], "typealias", ln, null, trimmed))
                return@forEachIndexed
            }

            CONST_REGEX.find(trimmed)?.let {
                symbols.add(ParsedSymbol(it.groupValues[1], "constant", ln, null, trimmed))
                return@forEachIndexed
            }

            STATIC_REGEX.find(trimmed)?.let {
                symbols.add(ParsedSymbol(it.groupValues[1], "static", ln, null, trimmed))
            }
        }

        // Chunks follow brace structure and must exist before call edges and metrics are derived
        // from them.
        val chunks        = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges     = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics       = CodeAnalyzer.computeMetrics(content, symbols, chunks)
        return LanguageParseResult(symbols, imports, chunks, typeRelations, callEdges, metrics)
    }

}
