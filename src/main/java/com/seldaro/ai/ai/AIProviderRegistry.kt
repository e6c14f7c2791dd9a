/*
 * Exposes the registered providers, the active one as a nullable StateFlow, and switching by
 * identifier.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.StateFlow

/**
 * Contract for managing AI providers.
 */
interface AIProviderRegistry {
    val currentProvider: StateFlow<AIProvider?>
    val providers: List<AIProvider>
    fun switchProvider(identifier: String): Boolean
}
