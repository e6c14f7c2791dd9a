/*
 * Renders one row of a lazy trigger list. The item at the given index is cast to AgentTrigger, and
 * its toggle and fire callbacks are built from the shared service and remembered per service and
 * trigger, so a new trigger or service gets fresh callbacks while recompositions reuse the old
 * ones.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.seldaro.ai.commerce.AgentTrigger
import com.seldaro.ai.commerce.CommerceAgentService

class TriggersTabItemContent(private val items: List<*>, private val service: CommerceAgentService, private val fireErrorState: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item in the list must be an AgentTrigger, and any other element throws
        // ClassCastException here.
        val trigger = items[index] as AgentTrigger
        val onToggle = remember(service, trigger) { SetTriggerEnabledLambda(service, trigger) }
        val onFire = remember(service, trigger) { FireTriggerLambda(service, trigger) }
        // With no keys, this keeps the setter built from the first fireErrorState seen at this
        // position, and fire errors from every row go to that same state.
        val onFireError = remember { FireErrorSetter(fireErrorState) }
        TriggerRow(trigger, onToggle, onFire, onFireError)
    }
}
