/*
 * Parses Kotlin source with a generated declaration grammar, then derives everything else from the
 * symbols that grammar yields. Text goes through the lexer, token stream and parser to a tree, and
 * a KotlinDeclExtractor walks that tree to collect symbols and imports. Brace chunks are built
 * from the source lines and symbols, and CodeAnalyzer turns symbols and chunks into type
 * relations, call edges and metrics. If parseWithAntlr throws, the adapter's parse hands the same
 * content to the fallback parser instead.
 */
package com.seldaro.ai.parser.antlr

import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.LanguageParseResult
import com.seldaro.ai.parser.LanguageParser
import com.seldaro.ai.parser.ParserUtils
import com.seldaro.ai.parser.antlr.generated.KotlinDeclLexer
import com.seldaro.ai.parser.antlr.generated.KotlinDeclParser
import com.seldaro.ai.parser.parsers.KotlinParser

import org.antlr.v4.kotlinruntime.CharStreams
import org.antlr.v4.kotlinruntime.CommonTokenStream
import org.antlr.v4.kotlinruntime.tree.ParseTreeWalker

/**
 * Kotlin parser backed by ANTLR4's Kotlin runtime.
 *
 * Uses [KotlinDeclExtractor] for symbol and import extraction and
 * [CodeAnalyzer] for type relations, call edges and metrics.
 * Falls back to [KotlinParser] when ANTLR parsing fails.
 */
class AntlrKotlinParser : AntlrParserAdapter {

    override val language = "kotlin"

    /**
     * Created once per instance and reused for every parse that falls back.
     */
    private val fallbackParser: LanguageParser = KotlinParser()

    override fun getFallbackParser(): LanguageParser = fallbackParser

    override fun parseWithAntlr(content: String): LanguageParseResult {
        val input = CharStreams.fromString(content)
        val lexer = KotlinDeclLexer(input)
        val tokens = CommonTokenStream(lexer)
        val parser = KotlinDeclParser(tokens)
        // With no listeners, syntax errors are not printed; the parser's default recovery still
        // builds a tree, so malformed input reaches the fallback only when an exception escapes.
        parser.removeErrorListeners()

        val tree = parser.kotlinFile()
        val extractor = KotlinDeclExtractor(content)
        ParseTreeWalker.DEFAULT.walk(extractor, tree)

        val symbols = extractor.symbols
        val imports = extractor.imports

        // Splits on "\n" only, so "\r\n" input leaves a trailing "\r" on each line; index i holds
        // token line i + 1.
        val lines = content.split("\n")
        // Chunks must exist before the next steps, because call edges and metrics both take them
        // as input.
        val chunks = ParserUtils.buildBraceChunks(lines, symbols)
        val typeRelations = CodeAnalyzer.extractTypeRelations(symbols, language)
        val callEdges = CodeAnalyzer.extractCallEdges(symbols, chunks)
        val metrics = CodeAnalyzer.computeMetrics(content, symbols, chunks)

        return LanguageParseResult(
            symbols = symbols,
            imports = imports,
            chunks = chunks,
            typeRelations = typeRelations,
            callEdges = callEdges,
            metrics = metrics
        )
    }
}
