/*
 * Declares the visitor contract for a KotlinDeclParser parse tree, with one visit method per
 * parser rule context, each returning a result of type T. Unlike the listener, nothing is visited
 * automatically. A node's children are reached only if the implementation calls visit or
 * visitChildren from ParseTreeVisitor, so each implementation decides the traversal order and how
 * child results are combined.
 */
package com.seldaro.ai.parser.antlr.generated

import org.antlr.v4.kotlinruntime.tree.ParseTreeVisitor

/**
 * T is chosen by the implementer, for example a collected list or Unit. Every method here is
 * abstract, so all 32 must be overridden.
 */
interface KotlinDeclVisitor<T> : ParseTreeVisitor<T> {
    /**
     * Calling visit on a tree whose root is a KotlinFileContext dispatches here, which makes this
     * the usual entry point.
     */
    fun visitKotlinFile(ctx: KotlinDeclParser.KotlinFileContext): T
    fun visitPackageHeader(ctx: KotlinDeclParser.PackageHeaderContext): T
    fun visitImportList(ctx: KotlinDeclParser.ImportListContext): T
    fun visitImportHeader(ctx: KotlinDeclParser.ImportHeaderContext): T
    fun visitTopLevelDeclaration(ctx: KotlinDeclParser.TopLevelDeclarationContext): T
    fun visitClassDeclaration(ctx: KotlinDeclParser.ClassDeclarationContext): T
    fun visitClassKind(ctx: KotlinDeclParser.ClassKindContext): T
    fun visitObjectDeclaration(ctx: KotlinDeclParser.ObjectDeclarationContext): T
    fun visitTypealiasDeclaration(ctx: KotlinDeclParser.TypealiasDeclarationContext): T
    fun visitClassBody(ctx: KotlinDeclParser.ClassBodyContext): T
    fun visitClassMember(ctx: KotlinDeclParser.ClassMemberContext): T
    fun visitFunDeclaration(ctx: KotlinDeclParser.FunDeclarationContext): T
    fun visitFunctionBody(ctx: KotlinDeclParser.FunctionBodyContext): T
    fun visitValueParameters(ctx: KotlinDeclParser.ValueParametersContext): T
    fun visitPropertyDeclaration(ctx: KotlinDeclParser.PropertyDeclarationContext): T
    fun visitModifier(ctx: KotlinDeclParser.ModifierContext): T
    fun visitAnnotationUsage(ctx: KotlinDeclParser.AnnotationUsageContext): T
    fun visitTypeReference(ctx: KotlinDeclParser.TypeReferenceContext): T
    fun visitDelegationSpecifiers(ctx: KotlinDeclParser.DelegationSpecifiersContext): T
    fun visitDelegationSpecifier(ctx: KotlinDeclParser.DelegationSpecifierContext): T
    fun visitTypeParameters(ctx: KotlinDeclParser.TypeParametersContext): T
    fun visitTypeArguments(ctx: KotlinDeclParser.TypeArgumentsContext): T
    fun visitIdentifier(ctx: KotlinDeclParser.IdentifierContext): T
    fun visitBlock(ctx: KotlinDeclParser.BlockContext): T
    fun visitBlockContent(ctx: KotlinDeclParser.BlockContentContext): T
    fun visitSkipToken(ctx: KotlinDeclParser.SkipTokenContext): T
    fun visitSkipParens(ctx: KotlinDeclParser.SkipParensContext): T
    fun visitSkipAngles(ctx: KotlinDeclParser.SkipAnglesContext): T
    fun visitRestOfLine(ctx: KotlinDeclParser.RestOfLineContext): T
    fun visitSemi(ctx: KotlinDeclParser.SemiContext): T
    fun visitSimpleId(ctx: KotlinDeclParser.SimpleIdContext): T
    fun visitSoftKeyword(ctx: KotlinDeclParser.SoftKeywordContext): T
}
