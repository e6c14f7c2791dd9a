/*
 * Holds the pass or fail result of a step check, and invalid() gathers any error messages.
 */
package com.seldaro.ui.component.wizard

data class ValidationResult(
    val isValid: Boolean,
    val errors: List<String> = emptyList()
) {
    companion object {
        fun valid() = ValidationResult(isValid = true)
        fun invalid(vararg errors: String) = ValidationResult(isValid = false, errors = errors.toList())
    }
}
