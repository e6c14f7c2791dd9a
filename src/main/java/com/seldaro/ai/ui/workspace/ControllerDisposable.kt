/*
 * Adapts the workspace flow controller to a Compose disposable effect result, so disposing the
 * effect disposes the controller.
 */
package com.seldaro.ai.ui.workspace

import androidx.compose.runtime.DisposableEffectResult

internal class ControllerDisposable(
    private val controller: WorkspaceFlowController,
) : DisposableEffectResult {
    override fun dispose() = controller.dispose()
}
