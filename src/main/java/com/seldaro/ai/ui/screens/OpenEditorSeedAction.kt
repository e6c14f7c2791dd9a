/*
 * A no-argument callback that opens the editor for one model by writing EditorSeed.from(model)
 * into the given state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState

import com.seldaro.core.feature.aigateway.model.AiGatewayModel

private class OpenEditorSeedAction(
    private val model: AiGatewayModel,
    private val state: MutableState<EditorSeed?>,
) : Function0<Unit> {
    override fun invoke() {
        state.value = EditorSeed.from(model)
    }
}
