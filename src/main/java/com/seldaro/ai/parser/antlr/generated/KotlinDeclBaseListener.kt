/*
 * Provides a listener whose every callback does nothing, so a subclass overrides only the rule
 * hooks it needs. A tree walker calls these hooks depth first: it calls the enter hook for a rule
 * node, then handles its children, then calls the matching exit hook. Tokens go to visitTerminal
 * and error nodes to visitErrorNode. The listener keeps no state, so any state a subclass needs it
 * must keep in its own fields between the enter and exit calls.
 */
package com.seldaro.ai.parser.antlr.generated

import org.antlr.v4.kotlinruntime.ParserRuleContext
import org.antlr.v4.kotlinruntime.tree.ErrorNode
import org.antlr.v4.kotlinruntime.tree.TerminalNode

/** Empty listener for use as a base class. */
open class KotlinDeclBaseListener : KotlinDeclListener {
	/**
	 * The enter hook runs before any nested node is walked, and the exit hook runs only after
	 * every nested rule has been exited, so exitKotlinFile sees the whole tree already handled.
	 */
	override fun enterKotlinFile(ctx: KotlinDeclParser.KotlinFileContext) { }

	override fun exitKotlinFile(ctx: KotlinDeclParser.KotlinFileContext) { }

	override fun enterPackageHeader(ctx: KotlinDeclParser.PackageHeaderContext) { }

	override fun exitPackageHeader(ctx: KotlinDeclParser.PackageHeaderContext) { }

	override fun enterImportList(ctx: KotlinDeclParser.ImportListContext) { }

	override fun exitImportList(ctx: KotlinDeclParser.ImportListContext) { }

	override fun enterImportHeader(ctx: KotlinDeclParser.ImportHeaderContext) { }

	override fun exitImportHeader(ctx: KotlinDeclParser.ImportHeaderContext) { }

	override fun enterIdentifier(ctx: KotlinDeclParser.IdentifierContext) { }

	override fun exitIdentifier(ctx: KotlinDeclParser.IdentifierContext) { }

	override fun enterSimpleId(ctx: KotlinDeclParser.SimpleIdContext) { }

	override fun exitSimpleId(ctx: KotlinDeclParser.SimpleIdContext) { }

	override fun enterSoftKeyword(ctx: KotlinDeclParser.SoftKeywordContext) { }

	override fun exitSoftKeyword(ctx: KotlinDeclParser.SoftKeywordContext) { }

	/**
	 * Overriding just one of an enter/exit pair is enough, because the other stays a no-op.
	 */
	override fun enterTopLevelDeclaration(ctx: KotlinDeclParser.TopLevelDeclarationContext) { }

	override fun exitTopLevelDeclaration(ctx: KotlinDeclParser.TopLevelDeclarationContext) { }

	/**
	 * Class bodies can hold further class members, so the walker can reach a nested class before
	 * the outer one exits. Every enter is matched by exactly one exit in reverse order, so a stack
	 * pushed here and popped in exitClassDeclaration always names the innermost enclosing class.
	 */
	override fun enterClassDeclaration(ctx: KotlinDeclParser.ClassDeclarationContext) { }

	override fun exitClassDeclaration(ctx: KotlinDeclParser.ClassDeclarationContext) { }

	override fun enterClassKind(ctx: KotlinDeclParser.ClassKindContext) { }

	override fun exitClassKind(ctx: KotlinDeclParser.ClassKindContext) { }

	override fun enterObjectDeclaration(ctx: KotlinDeclParser.ObjectDeclarationContext) { }

	override fun exitObjectDeclaration(ctx: KotlinDeclParser.ObjectDeclarationContext) { }

	/**
	 * A subclass collecting function data must read it in enter or exit, because the function's
	 * body nodes are walked in between.
	 */
	override fun enterFunDeclaration(ctx: KotlinDeclParser.FunDeclarationContext) { }

	override fun exitFunDeclaration(ctx: KotlinDeclParser.FunDeclarationContext) { }

	override fun enterPropertyDeclaration(ctx: KotlinDeclParser.PropertyDeclarationContext) { }

	override fun exitPropertyDeclaration(ctx: KotlinDeclParser.PropertyDeclarationContext) { }

	override fun enterTypealiasDeclaration(ctx: KotlinDeclParser.TypealiasDeclarationContext) { }

	override fun exitTypealiasDeclaration(ctx: KotlinDeclParser.TypealiasDeclarationContext) { }

	override fun enterModifier(ctx: KotlinDeclParser.ModifierContext) { }

	override fun exitModifier(ctx: KotlinDeclParser.ModifierContext) { }

	override fun enterAnnotationUsage(ctx: KotlinDeclParser.AnnotationUsageContext) { }

	override fun exitAnnotationUsage(ctx: KotlinDeclParser.AnnotationUsageContext) { }

	override fun enterDelegationSpecifiers(ctx: KotlinDeclParser.DelegationSpecifiersContext) { }

	override fun exitDelegationSpecifiers(ctx: KotlinDeclParser.DelegationSpecifiersContext) { }

	override fun enterDelegationSpecifier(ctx: KotlinDeclParser.DelegationSpecifierContext) { }

	override fun exitDelegationSpecifier(ctx: KotlinDeclParser.DelegationSpecifierContext) { }

	override fun enterTypeReference(ctx: KotlinDeclParser.TypeReferenceContext) { }

	override fun exitTypeReference(ctx: KotlinDeclParser.TypeReferenceContext) { }

	override fun enterTypeParameters(ctx: KotlinDeclParser.TypeParametersContext) { }

	override fun exitTypeParameters(ctx: KotlinDeclParser.TypeParametersContext) { }

	override fun enterTypeArguments(ctx: KotlinDeclParser.TypeArgumentsContext) { }

	override fun exitTypeArguments(ctx: KotlinDeclParser.TypeArgumentsContext) { }

	override fun enterValueParameters(ctx: KotlinDeclParser.ValueParametersContext) { }

	override fun exitValueParameters(ctx: KotlinDeclParser.ValueParametersContext) { }

	override fun enterFunctionBody(ctx: KotlinDeclParser.FunctionBodyContext) { }

	override fun exitFunctionBody(ctx: KotlinDeclParser.FunctionBodyContext) { }

	override fun enterClassBody(ctx: KotlinDeclParser.ClassBodyContext) { }

	override fun exitClassBody(ctx: KotlinDeclParser.ClassBodyContext) { }

	/**
	 * Each member is entered and exited within the enclosing classBody's enter/exit pair.
	 */
	override fun enterClassMember(ctx: KotlinDeclParser.ClassMemberContext) { }

	override fun exitClassMember(ctx: KotlinDeclParser.ClassMemberContext) { }

	override fun enterBlock(ctx: KotlinDeclParser.BlockContext) { }

	override fun exitBlock(ctx: KotlinDeclParser.BlockContext) { }

	override fun enterBlockContent(ctx: KotlinDeclParser.BlockContentContext) { }

	override fun exitBlockContent(ctx: KotlinDeclParser.BlockContentContext) { }

	/**
	 * The skip rules still produce rule nodes, so their hooks fire and their tokens still reach
	 * visitTerminal.
	 */
	override fun enterSkipParens(ctx: KotlinDeclParser.SkipParensContext) { }

	override fun exitSkipParens(ctx: KotlinDeclParser.SkipParensContext) { }

	override fun enterSkipAngles(ctx: KotlinDeclParser.SkipAnglesContext) { }

	override fun exitSkipAngles(ctx: KotlinDeclParser.SkipAnglesContext) { }

	override fun enterRestOfLine(ctx: KotlinDeclParser.RestOfLineContext) { }

	override fun exitRestOfLine(ctx: KotlinDeclParser.RestOfLineContext) { }

	override fun enterSemi(ctx: KotlinDeclParser.SemiContext) { }

	override fun exitSemi(ctx: KotlinDeclParser.SemiContext) { }

	/**
	 * When many tokens appear in a row, this pair fires once for each skipToken node.
	 */
	override fun enterSkipToken(ctx: KotlinDeclParser.SkipTokenContext) { }

	override fun exitSkipToken(ctx: KotlinDeclParser.SkipTokenContext) { }

	/**
	 * The walker calls enterEveryRule before the rule-specific enter hook, and exitEveryRule after
	 * the rule-specific exit hook, for every rule node.
	 */
	override fun enterEveryRule(ctx: ParserRuleContext) { }

	override fun exitEveryRule(ctx: ParserRuleContext) { }

	/**
	 * Called for each token leaf, including tokens inside skip and restOfLine nodes.
	 */
	override fun visitTerminal(node: TerminalNode) { }

	/**
	 * Error nodes come from tokens the parser consumed while recovering from a syntax error. They
	 * are sent here instead of to visitTerminal, so a subclass that ignores them gets no report of
	 * the bad input.
	 */
	override fun visitErrorNode(node: ErrorNode) { }
}
