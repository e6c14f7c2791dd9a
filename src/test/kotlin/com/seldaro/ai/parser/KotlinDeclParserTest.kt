/*
 * Parses a sample Kotlin file with the ANTLR-based parser from ParserRegistry. It checks the
 * imports, the kind of each declaration, the one-based start and end lines, the chunks and the
 * type relations. The sample covers an annotated data class with supertypes and a companion, a
 * sealed interface, an extension function, a typealias and a plain subclass.
 */
package com.seldaro.ai.parser

import com.seldaro.ai.parser.antlr.AntlrKotlinParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KotlinDeclParserTest {

    private val source = """
        package demo.app

        import kotlin.math.*
        import demo.util.Helper

        @Serializable
        data class Point(val x: Int, val y: Int) : Shape, Comparable<Point> {
            val label: String = "p(${'$'}x)"

            override fun compareTo(other: Point): Int {
                return x - other.x
            }

            companion object {
                const val ORIGIN = 0
            }
        }

        sealed interface Shape

        fun List<Point>.total(): Int = sumOf { it.x }

        typealias Points = List<Point>

        class Circle : Shape
    """.trimIndent()

    @Test
    fun kotlinFileIsParsedIntoSymbolsImportsChunksAndRelations() {
        // Only "kotlin" is passed, and the registry must return the ANTLR implementation for it.
        val parser = ParserRegistry.parser("kotlin")
        assertTrue(parser is AntlrKotlinParser)
        val result = parser.parse(source)

        // The wildcard import keeps its .* suffix, and the imports come back in source order.
        assertEquals(listOf("kotlin.math.*", "demo.util.Helper"), result.imports.map { it.name })
        val byName = result.symbols.associateBy { it.name }
        assertEquals("data_class", byName.getValue("Point").kind)
        assertEquals(7, byName.getValue("Point").lineNumber)
        assertEquals(17, byName.getValue("Point").endLine)
        assertEquals("function", byName.getValue("compareTo").kind)
        assertEquals(12, byName.getValue("compareTo").endLine)
        // The unnamed companion object is reported under the name companion.
        assertEquals("object", byName.getValue("companion").kind)
        assertEquals("property", byName.getValue("ORIGIN").kind)
        // The sealed modifier is checked before interface.
        assertEquals("sealed_class", byName.getValue("Shape").kind)
        // An extension function is named after its receiver's dot.
        assertEquals("function", byName.getValue("total").kind)
        assertEquals("typealias", byName.getValue("Points").kind)

        val pointChunk = result.chunks.single { it.name == "Point" }
        // The chunk for Point has the same 7 to 17 span as its symbol.
        assertEquals(7 to 17, pointChunk.startLine to pointChunk.endLine)
        // childSymbolIndex refers to a position in result.symbols, so the test finds Circle's
        // position first.
        val circle = result.symbols.indexOfFirst { it.name == "Circle" }
        assertTrue(result.typeRelations.any { it.childSymbolIndex == circle && it.parentName == "Shape" })
    }
}
