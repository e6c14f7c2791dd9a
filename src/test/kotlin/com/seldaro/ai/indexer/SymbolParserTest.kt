/*
 * Checks which declarations SymbolParser reports for Kotlin and Swift. It keeps KDoc-preceded
 * classes, constructor properties and class members. It gets past a string template with nested
 * braces and quotes. It reads Swift class func and class var as members. It leaves out locals
 * inside top-level and extension function bodies.
 */
package com.seldaro.ai.indexer

import org.junit.Assert.assertEquals
import org.junit.Test

class SymbolParserTest {

    @Test
    fun kotlinAndSwiftDeclarationsAreAllIndexed() {
        val kotlin = listOf(
            "/**",
            " * A card.",
            " */",
            "class Card(val onClick: () -> Unit, val title: String) {",
            "    val size: Int = 0",
            "    val label = \"a \${items.map { \"\${it.name}\" }} b\"",
            "    val after: Int = 1",
            "}",
        ).joinToString("\n")
        assertEquals(listOf("Card", "onClick", "title", "size", "label", "after"), SymbolParser().parse(kotlin, "kotlin").map { it.name })

        // class func and class var must give the kinds func and var, not extra classes.
        val swift = "class Store {\n    class func make() -> Store { Store() }\n    class var shared: Store\n}"
        assertEquals(listOf("Store" to "class", "make" to "func", "shared" to "var"), SymbolParser().parse(swift, "swift").map { it.name to it.kind })
    }

    @Test
    fun localsOfTopLevelFunctionBodiesAreNotIndexed() {
        val kotlin = listOf(
            "val top = 0",
            "fun main() {",
            "    val x = 1",
            "    val (a, b) = 1 to 2",
            "}",
            "fun String.shout() {",
            "    val loud = uppercase()",
            "}",
            "class Box {",
            "    val member = 2",
            "}",
        ).joinToString("\n")
        // top, main, shout and Box are top level, and member belongs to a class body. x, a, b and
        // loud are all function locals.
        assertEquals(listOf("top", "main", "shout", "Box", "member"), SymbolParser().parse(kotlin, "kotlin").map { it.name })
    }
}
