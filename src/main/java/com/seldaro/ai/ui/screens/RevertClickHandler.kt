/*
 * A click handler that only marks a record as the revert target and never calls the service.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.commerce.AgentActionRecord

internal class RevertClickHandler(
    private val rec: AgentActionRecord,
    private val revertTarget: MutableState<AgentActionRecord?>,
) : () -> Unit {
    override fun invoke() {
        revertTarget.value = rec
    }
}
