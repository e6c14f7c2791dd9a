/*
 * Tags each entry with its snapshot part: prompt, messages or chunks.
 */
package com.seldaro.ai.agent

enum class ContextBudgetSection {
    SYSTEM_PROMPT,
    MESSAGE,
    RETRIEVED_CHUNK
}
