/*
 * Observable prompt list and version number, with a suspending refresh and lookup by name.
 */
package com.seldaro.ai.mcp

import kotlinx.coroutines.flow.StateFlow

interface PromptCatalog {
    val prompts: StateFlow<List<ContextPrompt>>
    val version: StateFlow<Long>
    suspend fun refresh(reason: String)
    fun findPrompt(name: String): ContextPrompt?
}
