/*
 * Holds API-key state as four StateFlows: the key list, the raw text of the last created key, a
 * loading flag and an error message. Writers go through the internal emit methods, and readers get
 * read-only views.
 */
package com.seldaro.compute.feature.apiKey.repository

import com.seldaro.compute.feature.apiKey.model.ComputeApiKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeApiKeyRepository {

    private val _allKeysState = MutableStateFlow<List<ComputeApiKey>>(emptyList())
    val allKeys: StateFlow<List<ComputeApiKey>> = _allKeysState

    /**
     * Emitting to a MutableStateFlow does not suspend, and a value equal to the current one does
     * not notify collectors.
     */
    internal suspend fun emitAllKeys(keys: List<ComputeApiKey>) { _allKeysState.emit(keys) }

    private val _lastCreatedKeyRawState = MutableStateFlow<String?>(null)
    val lastCreatedKeyRaw: StateFlow<String?> = _lastCreatedKeyRawState

    internal suspend fun emitLastCreatedKeyRaw(rawKey: String?) { _lastCreatedKeyRawState.emit(rawKey) }

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    internal suspend fun emitIsLoading(loading: Boolean) { _isLoadingState.emit(loading) }

    private val _errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _errorState

    internal suspend fun emitError(message: String?) { _errorState.emit(message) }

    /**
     * Sets each value directly instead of emitting, so it needs no coroutine and returns every
     * flow to its initial value.
     */
    fun clear() {
        _allKeysState.value = emptyList()
        _lastCreatedKeyRawState.value = null
        _isLoadingState.value = false
        _errorState.value = null
    }
}
