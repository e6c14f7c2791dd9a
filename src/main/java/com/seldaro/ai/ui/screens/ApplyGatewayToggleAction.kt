/*
 * Applies a pending enable-or-disable toggle for one gateway model through the catalog service,
 * then reports an error message, or null on success, to the caller.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState

import com.seldaro.ai.admin.GatewayCatalogService

private class ApplyGatewayToggleAction(
    private val pending: PendingToggle,
    private val service: GatewayCatalogService,
    private val onResult: (String?) -> Unit,
    private val state: MutableState<PendingToggle?>,
) {

    suspend operator fun invoke() {
        (
            if (pending.target) service.upsert(toUpsertRequest(pending.model, true))
            else service.disable(pending.model.modelId)
        )
            .onFailure { onResult(it.message ?: "Request failed") }
            .onSuccess {
                // The pending toggle is cleared only on success, so a failure leaves it set.
                state.value = null
                onResult(null)
            }
    }
}
