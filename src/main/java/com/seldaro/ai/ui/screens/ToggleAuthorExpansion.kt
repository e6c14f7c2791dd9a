package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState

/**
 * One shared key means expanding an author collapses the one expanded before.
 */
private class ToggleAuthorExpansion(
    private val isExpanded: Boolean,
    private val key: String,
    private val expandedAuthorKey: MutableState<String?>
) : () -> Unit {
    // Collapses the author when already expanded, otherwise expands it
    override fun invoke() {
        expandedAuthorKey.value = if (isExpanded) null else key
    }
}
