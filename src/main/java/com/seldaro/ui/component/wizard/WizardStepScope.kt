/*
 * Gives step content its position in the wizard and callbacks to jump to another step or to toggle
 * the action button.
 */
package com.seldaro.ui.component.wizard

class WizardStepScope(
    val currentStepIndex: Int,
    val totalSteps: Int,
    private val onNavigateToStep: (Int) -> Unit,
    private val onSetButtonEnabled: (Boolean) -> Unit
) {
    val isFirstStep: Boolean get() = currentStepIndex == 0
    val isLastStep: Boolean get() = currentStepIndex == totalSteps - 1

    fun setButtonEnabled(enabled: Boolean) = onSetButtonEnabled(enabled)

    /**
     * Indexes outside 0 until totalSteps are ignored without error, so the callback never sees
     * them.
     */
    fun navigateToStep(index: Int) {
        if (index in 0 until totalSteps) {
            onNavigateToStep(index)
        }
    }
}
