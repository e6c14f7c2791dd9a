package com.seldaro.auth.core.viewModel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.navigation.AuthRoute

/** Handle a "set password" result: establish the session and continue to the success screen. */
suspend fun AuthViewModel.onPasswordSet(user: SeldaroUser) {
    // Full auth state, not temporary. This establishes the session.
    repository.emitAuthState(user)
    AppViewModel.navigationHandler?.navigate(AuthRoute.Success())
}
