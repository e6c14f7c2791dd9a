package com.seldaro.auth.core.viewModel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.navigation.AuthRoute

/** Handle an account-check response: keep the user as temporary auth state, route to verify-MPIN. */
suspend fun AuthViewModel.onAccountChecked(response: AuthResponse) {
    // A null payload skips storing the temp state, but navigation to verify-MPIN still happens.
    response.payload?.let { repository.emitTempAuthState(it) }
    AppViewModel.navigationHandler?.navigate(AuthRoute.VerifyMpin)
}
