/*
 * Releases the command chord claim on disposal; a null claim makes disposal a no-op.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.seldaro.ai.platform.CommandChordClaim

private class AgentSessionEditorPaneDispose(
    private val claim: CommandChordClaim?,
) : DisposableEffectResult {
    override fun dispose() {
        claim?.release()
    }
}
