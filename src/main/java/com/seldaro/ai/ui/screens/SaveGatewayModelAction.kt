/*
 * Saves an edited gateway model through the catalog service, then reports an error message, or
 * null on success, to the caller.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState

import com.seldaro.ai.admin.GatewayCatalogService
import com.seldaro.ai.admin.UpsertGatewayModelRequest

private class SaveGatewayModelAction(
    private val service: GatewayCatalogService,
    private val request: UpsertGatewayModelRequest,
    private val onResult: (String?) -> Unit,
    private val state: MutableState<EditorSeed?>,
) {

    suspend operator fun invoke() {
        service.upsert(request)
            .onFailure { onResult(it.message ?: "Save failed") }
            .onSuccess {
                // The editor seed is cleared only on success, so a failed save keeps it set.
                state.value = null
                onResult(null)
            }
    }
}
