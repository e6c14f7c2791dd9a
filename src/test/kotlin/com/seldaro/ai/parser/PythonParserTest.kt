/*
 * Checks the Python parser that ParserRegistry returns for "python". Each test joins source lines
 * with newlines, parses them, and compares the imports, symbols and chunks in the result. One case
 * covers blocks bounded by indentation and aliased from-imports. The other covers triple-quoted
 * docstrings and imports spread over parentheses.
 */
package com.seldaro.ai.parser

import org.junit.Assert.assertEquals
import org.junit.Test

class PythonParserTest {

    @Test
    fun indentBlocksBecomeSymbolsAndChunks() {
        val source = listOf(
            "from os.path import join as j, exists",
            "import sys",
            "",
            "class Greeter:",
            "    def hello(self):",
            "        return 'hi'",
            "",
            "def main():",
            "    print(Greeter().hello())",
        ).joinToString("\n")

        val result = ParserRegistry.parser("python").parse(source)

        // Each name in a from-import is prefixed with its module and its "as" alias is dropped, so
        // "join as j" yields os.path.join. A plain import yields the module name itself.
        assertEquals(listOf("os.path.join", "os.path.exists", "sys"), result.imports.map { it.name })
        // Symbols come in source order, and the method hello nested inside Greeter is listed as
        // well.
        assertEquals(listOf("Greeter", "hello", "main"), result.symbols.map { it.name })
        // The class block runs to the dedent; its trailing blank line stays inside.
        val greeter = result.chunks.single { it.name == "Greeter" }
        assertEquals(4 to 7, greeter.startLine to greeter.endLine)
        // The last chunk runs to the end of the source and carries no trailing newline.
        assertEquals("def main():\n    print(Greeter().hello())", result.chunks.single { it.name == "main" }.content)
    }

    @Test
    fun docstringsAndParenthesisedImportsKeepTheirBounds() {
        val source = listOf(
            "from app.models import (",
            "    User,  # people",
            "    Group as G,",
            ")",
            "def run():",
            "    \"\"\"Docs.",
            "    A quote of ''' here.",
            "    import fake",
            "    \"\"\"",
            "    return 1",
        ).joinToString("\n")

        val result = ParserRegistry.parser("python").parse(source)

        // The trailing comment after User and the closing-parenthesis line do not break the list,
        // and Group's alias G is dropped.
        assertEquals(listOf("app.models.User", "app.models.Group"), result.imports.map { it.name })
        // The import fake line sits inside the docstring, which the ''' within it does not close,
        // so it adds neither an import nor a symbol.
        assertEquals(listOf("run"), result.symbols.map { it.name })
    }
}
