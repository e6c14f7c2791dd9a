/*
 * Checks the parsers from ParserRegistry across many languages. Declarations must be found when
 * they share a line with attributes, comments, generics or modifiers. Imports may span lines.
 * Chunks must run from the declaration to the true end of its body, ignoring block ends that open
 * and close on one line and keywords inside comments. Line numbers are one-based.
 */
package com.seldaro.ai.parser

import com.seldaro.ai.parser.parsers.KotlinParser
import org.junit.Assert.assertEquals
import org.junit.Test

class LanguageParsersTest {

    private fun parse(language: String, vararg lines: String) = ParserRegistry.parser(language).parse(lines.joinToString("\n"))

    private fun names(language: String, vararg lines: String) = parse(language, *lines).symbols.map { it.name to it.kind }

    /**
     * Fails unless exactly one chunk has the given name, and returns its start and end lines.
     */
    private fun span(result: LanguageParseResult, name: String) = result.chunks.single { it.name == name }.let { it.startLine to it.endLine }

    @Test
    fun declarationsOnCommonLinesAreRecorded() {
        // Rust attributes in front of fn and struct on the same line must not hide the
        // declaration.
        assertEquals(listOf("run" to "function", "Point" to "struct"),
            names("rust", "#[inline] fn run() {}", "#[derive(Debug)] struct Point { x: i32 }"))
        // Generic parameters in brackets are stripped from the name, and "type X = Y" is reported
        // as a typealias.
        assertEquals(listOf("List" to "struct", "ID" to "typealias"),
            names("go", "type List[T any] struct {", "}", "type ID = string"))
        // Neither the leading block comment nor a pointer return type written with struct may
        // block or add a symbol.
        assertEquals(listOf("add" to "function", "make_point" to "function"),
            names("c", "/* util */ int add(int a, int b) {", "    return a + b;", "}", "struct point *make_point(int x) {", "    return 0;", "}"))
        // The implemented name contains the word enumeration, yet no enum is expected. The
        // constructor call inside the method body adds no symbol either.
        assertEquals(listOf("Shop" to "class", "toString" to "method"),
            names("java", "public class Shop implements com.acme.enumeration.Item {", "    @Override public String toString() {",
                "        return new StringBuilder().toString();", "    }", "}"))
        // An arrow function assigned to a const is reported as a function.
        assertEquals(listOf("Store" to "class", "twice" to "function"),
            names("typescript", "export default class Store {", "}", "const twice = value => value * 2;"))
        assertEquals(listOf("twice" to "function"), names("javascript", "const twice = value => value * 2;"))
        // A brace import spread over three lines gives only the module path, without its quotes.
        assertEquals(listOf("./lib"), parse("typescript", "import {", "  alpha,", "} from './lib';").imports.map { it.name })
        // InstructorCard contains "struct" and objectId contains "object", yet the kind stays
        // class. The extension function is named after the receiver's dot.
        assertEquals(listOf("shout" to "function", "InstructorCard" to "class"), KotlinParser().parse(
            "fun String.shout(): String = uppercase()\nclass InstructorCard(val objectId: String)").symbols.map { it.name to it.kind })
        // The name contains "struct", but the Swift declaration still gives the kind class.
        assertEquals(listOf("InstructorFactory" to "class"), names("swift", "class InstructorFactory {", "}"))
        // The constraint before => is dropped, and the instance is named by the part after it.
        assertEquals(listOf("Show (Tree a)" to "instance"), names("haskell", "instance Show a => Show (Tree a) where", "  show _ = \"\""))
    }

    @Test
    fun chunksSpanTheirWholeBody() {
        val csharp = parse("csharp", "public class Greeter", "{", "    public void Hello()", "    {", "        Run();", "    }", "}")
        assertEquals(3 to 6, span(csharp, "Hello"))
        val php = parse("php", "<?php", "class Greeter", "{", "    public function hello()", "    {", "        run();", "    }", "}")
        assertEquals(4 to 7, span(php, "hello"))
        val kotlin = ParserRegistry.parser("kotlin").parse(listOf(
            "val timeout: Int = 30", "val ready: Boolean", "    get() {", "        return true", "    }", "fun start() {", "    run()", "}",
        ).joinToString("\n"))
        // A one-line property spans 1 to 1. A property with a getter runs to the getter's closing
        // brace, 2 to 5. The function spans 6 to 8.
        assertEquals(listOf(1 to 1, 2 to 5, 6 to 8), listOf("timeout", "ready", "start").map { span(kotlin, it) })
        val lua = parse("lua", "function f()", "  if x then return end", "  -- the end", "  g()", "end", "function h()", "end")
        assertEquals(1 to 5, span(lua, "f"))
        val ruby = parse("ruby", "class Foo", "  def a; 1; end", "  def b", "  end", "end")
        assertEquals(listOf(1 to 5, 2 to 2), listOf("Foo", "a").map { span(ruby, it) })
        val elixir = parse("elixir", "defmodule M do", "  def a(x), do: x", "  def b(x) do", "    x", "  end", "end")
        assertEquals(listOf(1 to 6, 2 to 2, 3 to 5), listOf("M", "a", "b").map { span(elixir, it) })
        // The data line inside the {- -} block comment must not become a symbol.
        val haskell = parse("haskell", "{- notes", "data Fake = Fake", "-}", "double :: Int -> Int", "double x = x * 2", "", "main :: IO ()", "main = print 1")
        assertEquals(listOf("double", "main"), haskell.symbols.map { it.name })
        assertEquals(4 to 6, span(haskell, "double"))
    }
}
