/*
 * Calls the selected tool with arguments built from the current query, reporting progress, output
 * and errors through the passed state holders. Before the call, the last output is saved and the
 * shown output cleared.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.screens.contextinspector.buildToolArguments

/**
 * Run the currently selected MCP tool inside a coroutine.
 */
private suspend fun runSelectedTool(
    toolDispatcher: ToolDispatcher,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    toolOutput: MutableState<String>,
    previousToolOutput: MutableState<String>,
    selectedTool: MutableState<String>,
    toolQuery: MutableState<String>,
) {
    isLoading.value = true
    errorMessage.value = null
    // Only non-empty output is saved, so a run that produced nothing leaves the earlier saved
    // result in place.
    if (toolOutput.value.isNotEmpty()) previousToolOutput.value = toolOutput.value
    toolOutput.value = ""
    try {
        val arguments = buildToolArguments(selectedTool.value, toolQuery.value)
        val result = toolDispatcher.callTool(selectedTool.value, arguments)
        // Content pieces are joined with newlines, so pieces "a" and "b" become "a\nb".
        val text = result.content.joinToString("\n") { it.text }
        toolOutput.value = text
        // An error result still shows its text as output; it also sets a fixed error message.
        if (result.isError) {
            errorMessage.value = "Tool returned an error"
        }
    } catch (e: Exception) {
        Logger.e("ContextInspector", "Tool call failed: ${e.message}", e)
        errorMessage.value = e.message ?: "Unknown error"
        toolOutput.value = "Error: ${e.message}"
    } finally {
        // Runs after success, error result or thrown exception alike, so the loading flag is
        // always cleared.
        isLoading.value = false
    }
}
