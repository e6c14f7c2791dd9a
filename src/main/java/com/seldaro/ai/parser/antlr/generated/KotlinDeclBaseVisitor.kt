/*
 * Provides a visitor in which each rule method returns visitChildren(ctx), so the whole tree is
 * walked unless a subclass overrides a method. Unlike the listener, the caller drives descent: an
 * override decides whether to visit children and what value to pass back up. Child results are
 * combined by the runtime's AbstractParseTreeVisitor through aggregateResult, starting from
 * defaultResult.
 */
package com.seldaro.ai.parser.antlr.generated

import org.antlr.v4.kotlinruntime.tree.AbstractParseTreeVisitor

/**
 * This class provides an empty implementation of {@link KotlinDeclVisitor},
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
abstract class KotlinDeclBaseVisitor<T> : AbstractParseTreeVisitor<T>(), KotlinDeclVisitor<T> {
	/**
	 * The usual entry is visit(tree), which dispatches through the node's accept method to here.
	 * By default aggregateResult keeps only the newest child result, so if the children return 1,
	 * 2 and 3, the file's result is 3.
	 */
	override fun visitKotlinFile(ctx: KotlinDeclParser.KotlinFileContext): T { return visitChildren(ctx) }

	override fun visitPackageHeader(ctx: KotlinDeclParser.PackageHeaderContext): T { return visitChildren(ctx) }

	override fun visitImportList(ctx: KotlinDeclParser.ImportListContext): T { return visitChildren(ctx) }

	override fun visitImportHeader(ctx: KotlinDeclParser.ImportHeaderContext): T { return visitChildren(ctx) }

	override fun visitIdentifier(ctx: KotlinDeclParser.IdentifierContext): T { return visitChildren(ctx) }

	override fun visitSimpleId(ctx: KotlinDeclParser.SimpleIdContext): T { return visitChildren(ctx) }

	override fun visitSoftKeyword(ctx: KotlinDeclParser.SoftKeywordContext): T { return visitChildren(ctx) }

	override fun visitTopLevelDeclaration(ctx: KotlinDeclParser.TopLevelDeclarationContext): T { return visitChildren(ctx) }

	/**
	 * An override that returns without calling visitChildren skips the whole subtree. For example,
	 * returning early here skips the class body and all nested members.
	 */
	override fun visitClassDeclaration(ctx: KotlinDeclParser.ClassDeclarationContext): T { return visitChildren(ctx) }

	override fun visitClassKind(ctx: KotlinDeclParser.ClassKindContext): T { return visitChildren(ctx) }

	override fun visitObjectDeclaration(ctx: KotlinDeclParser.ObjectDeclarationContext): T { return visitChildren(ctx) }

	/**
	 * To combine results from parameters and body, call visit on those child contexts explicitly,
	 * because the default only returns the last child's value.
	 */
	override fun visitFunDeclaration(ctx: KotlinDeclParser.FunDeclarationContext): T { return visitChildren(ctx) }

	override fun visitPropertyDeclaration(ctx: KotlinDeclParser.PropertyDeclarationContext): T { return visitChildren(ctx) }

	override fun visitTypealiasDeclaration(ctx: KotlinDeclParser.TypealiasDeclarationContext): T { return visitChildren(ctx) }

	override fun visitModifier(ctx: KotlinDeclParser.ModifierContext): T { return visitChildren(ctx) }

	override fun visitAnnotationUsage(ctx: KotlinDeclParser.AnnotationUsageContext): T { return visitChildren(ctx) }

	override fun visitDelegationSpecifiers(ctx: KotlinDeclParser.DelegationSpecifiersContext): T { return visitChildren(ctx) }

	override fun visitDelegationSpecifier(ctx: KotlinDeclParser.DelegationSpecifierContext): T { return visitChildren(ctx) }

	override fun visitTypeReference(ctx: KotlinDeclParser.TypeReferenceContext): T { return visitChildren(ctx) }

	override fun visitTypeParameters(ctx: KotlinDeclParser.TypeParametersContext): T { return visitChildren(ctx) }

	override fun visitTypeArguments(ctx: KotlinDeclParser.TypeArgumentsContext): T { return visitChildren(ctx) }

	override fun visitValueParameters(ctx: KotlinDeclParser.ValueParametersContext): T { return visitChildren(ctx) }

	/**
	 * A function body visited by default returns whatever its last child produced, or
	 * defaultResult if it has no children.
	 */
	override fun visitFunctionBody(ctx: KotlinDeclParser.FunctionBodyContext): T { return visitChildren(ctx) }

	override fun visitClassBody(ctx: KotlinDeclParser.ClassBodyContext): T { return visitChildren(ctx) }

	override fun visitClassMember(ctx: KotlinDeclParser.ClassMemberContext): T { return visitChildren(ctx) }

	override fun visitBlock(ctx: KotlinDeclParser.BlockContext): T { return visitChildren(ctx) }

	override fun visitBlockContent(ctx: KotlinDeclParser.BlockContentContext): T { return visitChildren(ctx) }

	override fun visitSkipParens(ctx: KotlinDeclParser.SkipParensContext): T { return visitChildren(ctx) }

	override fun visitSkipAngles(ctx: KotlinDeclParser.SkipAnglesContext): T { return visitChildren(ctx) }

	override fun visitRestOfLine(ctx: KotlinDeclParser.RestOfLineContext): T { return visitChildren(ctx) }

	override fun visitSemi(ctx: KotlinDeclParser.SemiContext): T { return visitChildren(ctx) }

	/**
	 * Token leaves under a skipToken node go to visitTerminal, which by default returns
	 * defaultResult, so this method yields that value unless it is overridden.
	 */
	override fun visitSkipToken(ctx: KotlinDeclParser.SkipTokenContext): T { return visitChildren(ctx) }
}
