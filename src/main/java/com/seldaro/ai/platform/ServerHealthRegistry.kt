/*
 * Contract for publishing the health of five server components as one observable snapshot. Each
 * update method sets one component's state together with its error message.
 */
package com.seldaro.ai.platform

import kotlinx.coroutines.flow.StateFlow

interface ServerHealthRegistry {
    val snapshot: StateFlow<ServerHealthSnapshot>
    fun updateMcp(state: ServerState, error: String? = null)
    fun updateLocalApi(state: ServerState, error: String? = null)
    fun updateEngine(state: ServerState, error: String? = null)
    fun updateLocalLlm(state: ServerState, error: String? = null)
    /**
     * The empty default means an implementation that doesn't override it leaves the sidecar fields
     * at their initial values.
     */
    fun updateLlamaSidecar(state: ServerState, error: String? = null) {}
}
