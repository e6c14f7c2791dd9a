/*
 * Wraps reverting one pending edit by its id as a no-argument callback that runs synchronously.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore

internal class RevertEditAction(
    private val store: PendingEditsStore,
    private val edit: PendingEdit,
) : () -> Unit {
    override fun invoke() = store.revert(edit.id)
}
