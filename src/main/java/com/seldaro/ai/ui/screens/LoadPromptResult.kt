/*
 * Sets produced state to the registry's result for this prompt, looked up by name with the given
 * sample arguments.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.ProduceStateScope
import com.seldaro.ai.mcp.McpPrompt
import com.seldaro.ai.mcp.PromptRegistry
import com.seldaro.ai.mcp.PromptResult

private suspend fun ProduceStateScope<PromptResult?>.loadPromptResult(
    promptRegistry: PromptRegistry,
    prompt: McpPrompt,
    sampleArgs: Map<String, String>,
) {
    value = promptRegistry.getPrompt(prompt.name, sampleArgs)
}
