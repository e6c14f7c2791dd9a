package com.seldaro.auth.core.viewModel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.navigation.AuthRoute

/**
 * Navigates to the Register route, if a navigation handler is available.
 */
internal fun navigateToRegister() {
    // With no navigation handler set, this does nothing and raises no error.
    AppViewModel.navigationHandler?.navigate(AuthRoute.Register)
}
