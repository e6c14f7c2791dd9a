package com.seldaro.auth.core.viewModel

/**
 * Hides the auth container after password verification.
 */
internal fun AuthViewModel.hidePasswordContainer() {
    // Adds no step of its own; behaviour is exactly that of hideAuthContainer.
    hideAuthContainer()
}
