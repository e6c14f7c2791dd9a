/*
 * Lists, searches and fetches prompts; getPrompt suspends and its arguments may be null.
 */
package com.seldaro.ai.mcp

interface PromptRegistry {
    fun listPrompts(): List<McpPrompt>
    fun searchPrompts(query: String): List<McpPrompt>
    suspend fun getPrompt(name: String, arguments: Map<String, String>?): PromptResult?
}
