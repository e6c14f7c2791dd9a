package com.seldaro.ai.viewmodel

/**
 * Why a wizard step can't be left, or `null` when it can.
 */
data class StepGate(val reason: String?) {
    /**
     * Open exactly when reason is null; an empty reason still blocks.
     */
    val open get() = reason == null
}
