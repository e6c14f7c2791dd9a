/*
 * A no-argument callback that stages a toggle for one model in the given state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState

import com.seldaro.core.feature.aigateway.model.AiGatewayModel

private class OpenPendingToggleAction(
    private val model: AiGatewayModel,
    private val state: MutableState<PendingToggle?>,
) : Function0<Unit> {
    override fun invoke() {
        // The target is the opposite of the current flag, so an enabled model stages false.
        state.value = PendingToggle(model, !model.enabled)
    }
}
