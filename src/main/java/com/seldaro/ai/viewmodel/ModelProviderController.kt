/*
 * Keeps the model-selection state for the registry's current provider in state flows.
 * checkCurrentProvider checks that the provider is available and only then calls loadModels, which
 * fills the model list and re-picks the selection when it is missing from that list. selectModel
 * stores a non-blank choice per provider in the optional settings, and loadModels prefers that
 * stored id over the automatic coding pick.
 */
package com.seldaro.ai.viewmodel

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.pickCodingModelId
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ModelProviderController(
    private val scope: CoroutineScope,
    private val providerRegistry: AIProviderRegistry,
    private val settings: Settings? = null
) {
    val selectedProvider = MutableStateFlow(providerRegistry.currentProvider.value?.identifier.orEmpty())
    val selectedModel = MutableStateFlow("")
    private val _availableModels = MutableStateFlow<List<AIModel>>(emptyList())
    val availableModels: StateFlow<List<AIModel>> = _availableModels.asStateFlow()

    private val _modelSearchQuery = MutableStateFlow("")
    val modelSearchQuery: StateFlow<String> = _modelSearchQuery.asStateFlow()

    /**
     * The query matches id or name, ignoring case, and a query of spaces alone lets every model
     * through; eager sharing keeps the value current even with no collectors.
     */
    val filteredModels: StateFlow<List<AIModel>> = _availableModels.combine(_modelSearchQuery) { models, query ->
        if (query.isBlank()) models else models.filter {
            it.id.contains(query, ignoreCase = true) || it.name.contains(query, ignoreCase = true)
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val _providerHealth = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val providerHealth: StateFlow<Map<String, Boolean>> = _providerHealth.asStateFlow()

    private val _currentProviderAvailable = MutableStateFlow(false)
    val currentProviderAvailable: StateFlow<Boolean> = _currentProviderAvailable.asStateFlow()

    suspend fun loadModels() {
        try {
            val models = providerRegistry.currentProvider.value?.listModels().orEmpty()
            _availableModels.value = models
            // all() is true on an empty list, so an empty result always forces a re-pick; e.g.
            // selected "a", models [b, c], stored "c" gives "c", while stored "z" falls back to
            // the coding pick.
            if (models.all { it.id != selectedModel.value }) {
                selectedModel.value = persistedModelId()?.takeIf { id -> models.any { it.id == id } }
                    ?: pickCodingModelId(models)
            }
        } catch (e: Exception) {
            // A failure clears both the list and the selection, so neither stays stale.
            Logger.w("ModelProviderController", "loadModels failed: ${e.message}", e)
            _availableModels.value = emptyList()
            selectedModel.value = ""
        }
    }

    fun checkCurrentProvider() {
        scope.launch {
            try {
                // A missing provider counts as unavailable, and models are reloaded only when it
                // is available.
                val available = providerRegistry.currentProvider.value?.isAvailable() ?: false
                _currentProviderAvailable.value = available
                if (available) loadModels()
            } catch (e: Exception) {
                _currentProviderAvailable.value = false
            }
        }
    }

    fun selectModel(modelId: String) {
        selectedModel.value = modelId
        // Blank ids change the session only, so clearing keeps the stored choice.
        if (modelId.isNotBlank()) settings?.putString(modelPrefKey(), modelId)
    }

    /**
     * Keyed per provider, so each provider remembers its own model.
     */
    private fun modelPrefKey(): String =
        "$PREF_SELECTED_MODEL_PREFIX${providerRegistry.currentProvider.value?.identifier.orEmpty()}"

    private fun persistedModelId(): String? =
        settings?.getStringOrNull(modelPrefKey())?.takeIf(String::isNotBlank)

    /** True when the current provider's model is a sticky manual choice. */
    val hasManualModelSelection: Boolean
        get() = persistedModelId()?.let { it == selectedModel.value } == true

    fun setModelSearchQuery(query: String) {
        _modelSearchQuery.value = query
    }

    /** Resets the session model to the auto-picked coding model of the loaded models. */
    fun resetModelToDefault() {
        // Settings stay untouched, so hasManualModelSelection turns false unless the pick equals
        // the stored id.
        selectedModel.value = pickCodingModelId(_availableModels.value)
    }

    fun clearSelectedModel() {
        selectedModel.value = ""
    }

    fun refreshProviderHealth() {
        // Health checks need the manager type; any other registry leaves the map unchanged.
        val manager = providerRegistry as? AIProviderManager ?: return
        scope.launch {
            _providerHealth.value = manager.checkAllProviders()
        }
    }

    suspend fun refreshProviderHealthAndAwait() {
        val manager = providerRegistry as? AIProviderManager ?: return
        // Runs in the caller's coroutine, so the map is set by the time this returns.
        _providerHealth.value = manager.checkAllProviders()
    }

    companion object {
        const val PREF_SELECTED_MODEL_PREFIX = "agent_selected_model_"
    }
}
