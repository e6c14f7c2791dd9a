/*
 * Describes one wizard step, whose validate defaults to always passing and whose content runs
 * inside a WizardStepScope.
 */
package com.seldaro.ui.component.wizard

import androidx.compose.runtime.Composable

data class WizardStep(
    val id: String,
    val title: String,
    val isOptional: Boolean = false,
    val skipLabel: String = "Skip",
    val buttonLabel: String = "Continue",
    val validate: () -> ValidationResult = { ValidationResult.valid() },
    val content: @Composable WizardStepScope.() -> Unit
)
