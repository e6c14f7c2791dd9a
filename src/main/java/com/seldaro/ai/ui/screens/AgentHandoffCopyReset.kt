package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Clears the copy confirmation after two seconds. */
private class AgentHandoffCopyReset(
    private val copied: MutableState<Boolean>,
) {
    /**
     * If the coroutine is cancelled during the delay, copied stays true.
     */
    suspend fun resetCopied() {
        delay(2000)
        copied.value = false
    }
}
