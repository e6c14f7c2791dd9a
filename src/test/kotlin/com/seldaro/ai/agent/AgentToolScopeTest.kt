/*
 * Checks that scopedTo wraps a ToolRegistry for an agent so tools and arguments are filtered
 * before they reach it. The recording registry stores every name its execute receives, which lets
 * the test tell calls the wrapper refused apart from calls it passed on.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AgentToolScopeTest {
    /**
     * Marks every tool except read_file as needing approval. Because ran grows only when execute
     * is reached, it shows exactly which calls got past the scope.
     */
    private class Recording : ToolRegistry {
        val ran = mutableListOf<String>()
        override fun toolDefinitions() = listOf("read_file", "write_file", "run_command")
            .map { ToolDefinition(it, it, JsonObject(emptyMap())) }
        override suspend fun execute(name: String, arguments: JsonObject): String = "ok:$name".also { ran += name }
        override fun requiresApproval(toolName: String) = toolName != "read_file"
    }

    private fun args(vararg kv: Pair<String, String>) = JsonObject(kv.associate { it.first to JsonPrimitive(it.second) })

    @Test
    fun agentScopeGuardsToolsAndWritePaths() = runBlocking {
        val base = Recording()
        val agent = AgentDefinition(
            id = "docs", displayName = "Docs", systemPrompt = "p",
            toolScope = ToolScope(allowedTools = null, writePathGlobs = listOf("docs/**"), allowExec = false),
        )
        val scoped = base.scopedTo(agent)

        // Exec tools are hidden from the model and refused even when called by name.
        assertEquals(listOf("read_file", "write_file"), scoped.toolDefinitions().map { it.name })
        assertTrue(scoped.execute("run_command", args("command" to "ls")).contains("allowExec=false"))
        // Writes outside the globs are refused; inside them they reach the tool.
        assertTrue(scoped.execute("write_file", args("path" to "src/Main.kt")).startsWith("Error:"))
        assertEquals("ok:write_file", scoped.execute("write_file", args("path" to "docs/a.md")))
        // Only the write inside the glob reached the base registry. The refused run_command and
        // the refused src/Main.kt write never called its execute.
        assertEquals(listOf("write_file"), base.ran)
        // No agent: the registry is unchanged.
        assertTrue(base.scopedTo(null) === base)
    }
}
