/*
 * Renders each lazy list row as a PromptCard for the prompt at that row's index, sharing one
 * registry across rows.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.seldaro.ai.mcp.McpPrompt
import com.seldaro.ai.mcp.PromptRegistry

private class PromptItemContent(
    private val items: List<McpPrompt>,
    private val promptRegistry: PromptRegistry,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An out-of-range index throws here.
        val prompt = items[index]
        PromptCard(prompt = prompt, promptRegistry = promptRegistry)
    }
}
