/*
 * Walks a tree from the declaration grammar and appends one ParsedImport per import header and one
 * ParsedSymbol per class, object, function, property or typealias. Entries are added in the order
 * the walker enters rules, so an enclosing declaration comes before the ones nested inside it.
 * Start lines come from each rule's first token, with 1 used when that token is missing. End lines
 * come from the closing brace of a body when one exists. Signatures are cut from the raw source
 * line. Callers read the public lists after the walk; walking a second time appends duplicates.
 */
package com.seldaro.ai.parser.antlr

import com.seldaro.ai.parser.ParsedImport
import com.seldaro.ai.parser.ParsedSymbol
import com.seldaro.ai.parser.antlr.generated.KotlinDeclBaseListener
import com.seldaro.ai.parser.antlr.generated.KotlinDeclParser

import org.antlr.v4.kotlinruntime.ParserRuleContext

/**
 * ANTLR4 ParseTreeListener that extracts semantic structure from the
 * declaration-only Kotlin grammar (KotlinDecl).
 *
 * Collects imports, classes, objects, functions, properties, and typealiases.
 * Chunks, type relations, call edges and metrics are computed by the adapter.
 */
internal class KotlinDeclExtractor(private val content: String) : KotlinDeclBaseListener() {

    val symbols = mutableListOf<ParsedSymbol>()
    val imports = mutableListOf<ParsedImport>()

    /**
     * Same split as the adapter; a 1-based token line n maps to index n - 1.
     */
    private val lines = content.split("\n")

    // ---- imports ----

    override fun enterImportHeader(ctx: KotlinDeclParser.ImportHeaderContext) {
        val identifier = ctx.identifier().text
        // For "import a.b.*" the identifier is "a.b", so the path is "a.b.*"; every import gets
        // kind "symbol".
        val path = if (ctx.MULT() != null) "$identifier.*" else identifier
        val line = ctx.start?.line ?: 1
        imports += ParsedImport(path, "symbol", line)
    }

    // ---- classes ----

    override fun enterClassDeclaration(ctx: KotlinDeclParser.ClassDeclarationContext) {
        val name = ctx.simpleId().text
        val line = ctx.start?.line ?: 1
        val kind = detectClassKind(ctx)
        // A class without a body, such as "class A(val x: Int)", gets an end line equal to its
        // start line.
        val endLine = ctx.classBody()?.RBRACE()?.symbol?.line ?: line
        val signature = extractSignatureText(ctx)
        symbols += ParsedSymbol(name, kind, line, endLine, signature)
    }

    // ---- objects ----

    override fun enterObjectDeclaration(ctx: KotlinDeclParser.ObjectDeclarationContext) {
        // An object declaration with no name is recorded as "companion".
        val name = ctx.simpleId()?.text ?: "companion"
        val line = ctx.start?.line ?: 1
        val endLine = ctx.classBody()?.RBRACE()?.symbol?.line ?: line
        val signature = extractSignatureText(ctx)
        symbols += ParsedSymbol(name, "object", line, endLine, signature)
    }

    // ---- functions ----

    override fun enterFunDeclaration(ctx: KotlinDeclParser.FunDeclarationContext) {
        // Extension functions have the receiver type as simpleId[0]; actual name is simpleId[1]
        val simpleIds = ctx.simpleId()
        val name = when {
            // A declaration with no simpleId at all returns early and adds no symbol.
            simpleIds.size >= 2 -> simpleIds[1].text
            simpleIds.size == 1 -> simpleIds[0].text
            else -> return
        }
        val line = ctx.start?.line ?: 1
        // Expression-bodied functions have no block, so "fun f() =" spanning several lines still
        // ends on its start line.
        val endLine = ctx.functionBody()?.block()?.RBRACE()?.symbol?.line ?: line
        val signature = extractSignatureText(ctx)
        symbols += ParsedSymbol(name, "function", line, endLine, signature)
    }

    // ---- properties ----

    override fun enterPropertyDeclaration(ctx: KotlinDeclParser.PropertyDeclarationContext) {
        val name = ctx.simpleId().text
        val line = ctx.start?.line ?: 1
        val signature = extractSignatureText(ctx)
        // Properties and typealiases carry no end line.
        symbols += ParsedSymbol(name, "property", line, null, signature)
    }

    // ---- typealias ----

    override fun enterTypealiasDeclaration(ctx: KotlinDeclParser.TypealiasDeclarationContext) {
        val name = ctx.simpleId().text
        val line = ctx.start?.line ?: 1
        val signature = extractSignatureText(ctx)
        symbols += ParsedSymbol(name, "typealias", line, null, signature)
    }

    // ---- helpers ----

    private fun detectClassKind(ctx: KotlinDeclParser.ClassDeclarationContext): String {
        val mods = ctx.modifier()
        // Checks run in fixed priority, not modifier order, and come before the interface check,
        // so "sealed interface X" is reported as "sealed_class".
        return when {
            mods.any { it.DATA() != null } -> "data_class"
            mods.any { it.SEALED() != null } -> "sealed_class"
            mods.any { it.ABSTRACT() != null } -> "abstract_class"
            mods.any { it.ANNOTATION_KW() != null } -> "annotation"
            mods.any { it.ENUM() != null } -> "enum"
            else -> {
                if (ctx.classKind().INTERFACE() != null) "interface"
                else "class"
            }
        }
    }

    /** Returns the declaration's first line, trimmed and cut before the first '{'. */
    private fun extractSignatureText(ctx: ParserRuleContext): String {
        val startLine = (ctx.start?.line ?: 1) - 1
        // A start line outside the split source gives an empty signature.
        if (startLine !in lines.indices) return ""
        val line = lines[startLine].trim()
        val braceIdx = line.indexOf('{')
        // "class Foo(val x: Int) : Bar {" gives "class Foo(val x: Int) : Bar"; a header spread
        // over several lines keeps only its first line.
        return if (braceIdx >= 0) line.substring(0, braceIdx).trim() else line
    }
}
