package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.MutableState

/**
 * Drops the pending "cancel requested" marker when it belongs to the selected run.
 */
private fun clearCancelRequestIfSelected(
    selected: String?,
    cancelRequestedState: MutableState<String?>,
) {
    // A null selection clears nothing, and markers for other runs stay.
    if (selected != null && selected == cancelRequestedState.value) {
        cancelRequestedState.value = null
    }
}
