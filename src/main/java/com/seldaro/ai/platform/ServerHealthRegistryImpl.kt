/*
 * Keeps the current ServerHealthSnapshot in a MutableStateFlow and exposes it read-only. Each
 * update method replaces exactly one component's state and error pair through `copy`. Collectors
 * of `snapshot` see every change as a new immutable value.
 */
package com.seldaro.ai.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ServerHealthRegistryImpl : ServerHealthRegistry {
    /**
     * `update` retries its transform atomically, so concurrent calls for different components
     * don't overwrite each other's fields.
     */
    private val _snapshot = MutableStateFlow(ServerHealthSnapshot())
    override val snapshot: StateFlow<ServerHealthSnapshot> = _snapshot.asStateFlow()

    override fun updateMcp(state: ServerState, error: String?) {
        // The error is always replaced. For example, `updateMcp(Running)` after `updateMcp(Failed,
        // "x")` clears "x", because the error defaults to null.
        _snapshot.update { it.copy(mcpServer = state, mcpErrorMessage = error) }
    }

    override fun updateLocalApi(state: ServerState, error: String?) {
        _snapshot.update { it.copy(localApiServer = state, localApiErrorMessage = error) }
    }

    override fun updateEngine(state: ServerState, error: String?) {
        _snapshot.update { it.copy(engineProcess = state, engineErrorMessage = error) }
    }

    override fun updateLocalLlm(state: ServerState, error: String?) {
        _snapshot.update { it.copy(localLlm = state, localLlmErrorMessage = error) }
    }

    override fun updateLlamaSidecar(state: ServerState, error: String?) {
        _snapshot.update { it.copy(llamaSidecar = state, llamaSidecarErrorMessage = error) }
    }
}
