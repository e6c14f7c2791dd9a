/*
 * Declares the callbacks for walking a KotlinDeclParser parse tree, with an enter method and an
 * exit method for each of the 32 parser rule contexts. An ANTLR ParseTreeWalker calls a node's
 * enter method before visiting its children and its exit method after all of them. A listener can
 * therefore push state such as the current declaration on enter and finish or pop it on exit. No
 * method here has a body, so an implementing class must supply all 64, along with the
 * ParseTreeListener callbacks for terminals, error nodes and every rule.
 */
package com.seldaro.ai.parser.antlr.generated

import org.antlr.v4.kotlinruntime.tree.ParseTreeListener

/**
 * Listener methods return nothing and cannot steer the walk; they only observe nodes in walk
 * order. To build a value directly from the tree or to skip subtrees, implement KotlinDeclVisitor
 * instead.
 */
interface KotlinDeclListener : ParseTreeListener {
    /**
     * When the walk starts at a tree whose root is a KotlinFileContext, this fires before every
     * other rule callback and exitKotlinFile fires after all of them. That makes this pair the
     * natural place to set up and finish file-wide state.
     */
    fun enterKotlinFile(ctx: KotlinDeclParser.KotlinFileContext)
    fun exitKotlinFile(ctx: KotlinDeclParser.KotlinFileContext)
    fun enterPackageHeader(ctx: KotlinDeclParser.PackageHeaderContext)
    fun exitPackageHeader(ctx: KotlinDeclParser.PackageHeaderContext)
    fun enterImportList(ctx: KotlinDeclParser.ImportListContext)
    fun exitImportList(ctx: KotlinDeclParser.ImportListContext)
    fun enterImportHeader(ctx: KotlinDeclParser.ImportHeaderContext)
    fun exitImportHeader(ctx: KotlinDeclParser.ImportHeaderContext)
    fun enterTopLevelDeclaration(ctx: KotlinDeclParser.TopLevelDeclarationContext)
    fun exitTopLevelDeclaration(ctx: KotlinDeclParser.TopLevelDeclarationContext)
    /**
     * The enter and exit calls for a class declaration bracket the callbacks for every node in its
     * subtree. An implementer can use that span to attribute nested declarations to the enclosing
     * class.
     */
    fun enterClassDeclaration(ctx: KotlinDeclParser.ClassDeclarationContext)
    fun exitClassDeclaration(ctx: KotlinDeclParser.ClassDeclarationContext)
    fun enterClassKind(ctx: KotlinDeclParser.ClassKindContext)
    fun exitClassKind(ctx: KotlinDeclParser.ClassKindContext)
    fun enterObjectDeclaration(ctx: KotlinDeclParser.ObjectDeclarationContext)
    fun exitObjectDeclaration(ctx: KotlinDeclParser.ObjectDeclarationContext)
    fun enterTypealiasDeclaration(ctx: KotlinDeclParser.TypealiasDeclarationContext)
    fun exitTypealiasDeclaration(ctx: KotlinDeclParser.TypealiasDeclarationContext)
    fun enterClassBody(ctx: KotlinDeclParser.ClassBodyContext)
    fun exitClassBody(ctx: KotlinDeclParser.ClassBodyContext)
    fun enterClassMember(ctx: KotlinDeclParser.ClassMemberContext)
    fun exitClassMember(ctx: KotlinDeclParser.ClassMemberContext)
    fun enterFunDeclaration(ctx: KotlinDeclParser.FunDeclarationContext)
    fun exitFunDeclaration(ctx: KotlinDeclParser.FunDeclarationContext)
    fun enterFunctionBody(ctx: KotlinDeclParser.FunctionBodyContext)
    fun exitFunctionBody(ctx: KotlinDeclParser.FunctionBodyContext)
    fun enterValueParameters(ctx: KotlinDeclParser.ValueParametersContext)
    fun exitValueParameters(ctx: KotlinDeclParser.ValueParametersContext)
    fun enterPropertyDeclaration(ctx: KotlinDeclParser.PropertyDeclarationContext)
    fun exitPropertyDeclaration(ctx: KotlinDeclParser.PropertyDeclarationContext)
    fun enterModifier(ctx: KotlinDeclParser.ModifierContext)
    fun exitModifier(ctx: KotlinDeclParser.ModifierContext)
    fun enterAnnotationUsage(ctx: KotlinDeclParser.AnnotationUsageContext)
    fun exitAnnotationUsage(ctx: KotlinDeclParser.AnnotationUsageContext)
    fun enterTypeReference(ctx: KotlinDeclParser.TypeReferenceContext)
    fun exitTypeReference(ctx: KotlinDeclParser.TypeReferenceContext)
    fun enterDelegationSpecifiers(ctx: KotlinDeclParser.DelegationSpecifiersContext)
    fun exitDelegationSpecifiers(ctx: KotlinDeclParser.DelegationSpecifiersContext)
    fun enterDelegationSpecifier(ctx: KotlinDeclParser.DelegationSpecifierContext)
    fun exitDelegationSpecifier(ctx: KotlinDeclParser.DelegationSpecifierContext)
    fun enterTypeParameters(ctx: KotlinDeclParser.TypeParametersContext)
    fun exitTypeParameters(ctx: KotlinDeclParser.TypeParametersContext)
    fun enterTypeArguments(ctx: KotlinDeclParser.TypeArgumentsContext)
    fun exitTypeArguments(ctx: KotlinDeclParser.TypeArgumentsContext)
    /**
     * Identifier contexts can appear under many different rules. The enclosing enter and exit
     * calls, not this callback alone, show which declaration a name belongs to.
     */
    fun enterIdentifier(ctx: KotlinDeclParser.IdentifierContext)
    fun exitIdentifier(ctx: KotlinDeclParser.IdentifierContext)
    fun enterBlock(ctx: KotlinDeclParser.BlockContext)
    fun exitBlock(ctx: KotlinDeclParser.BlockContext)
    fun enterBlockContent(ctx: KotlinDeclParser.BlockContentContext)
    fun exitBlockContent(ctx: KotlinDeclParser.BlockContentContext)
    fun enterSkipToken(ctx: KotlinDeclParser.SkipTokenContext)
    fun exitSkipToken(ctx: KotlinDeclParser.SkipTokenContext)
    fun enterSkipParens(ctx: KotlinDeclParser.SkipParensContext)
    fun exitSkipParens(ctx: KotlinDeclParser.SkipParensContext)
    fun enterSkipAngles(ctx: KotlinDeclParser.SkipAnglesContext)
    fun exitSkipAngles(ctx: KotlinDeclParser.SkipAnglesContext)
    fun enterRestOfLine(ctx: KotlinDeclParser.RestOfLineContext)
    fun exitRestOfLine(ctx: KotlinDeclParser.RestOfLineContext)
    fun enterSemi(ctx: KotlinDeclParser.SemiContext)
    fun exitSemi(ctx: KotlinDeclParser.SemiContext)
    fun enterSimpleId(ctx: KotlinDeclParser.SimpleIdContext)
    fun exitSimpleId(ctx: KotlinDeclParser.SimpleIdContext)
    fun enterSoftKeyword(ctx: KotlinDeclParser.SoftKeywordContext)
    fun exitSoftKeyword(ctx: KotlinDeclParser.SoftKeywordContext)
}
