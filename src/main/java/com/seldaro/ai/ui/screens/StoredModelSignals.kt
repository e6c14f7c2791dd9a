package com.seldaro.ai.ui.screens

/**
 * Presence-only snapshot of model configuration: whether a provider key and
 * an Ollama URL are stored.
 */
data class StoredModelSignals(
    val hasProviderKey: Boolean,
    val hasOllamaUrl: Boolean,
)
