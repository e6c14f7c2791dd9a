package com.seldaro.auth.core.viewModel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.navigation.AuthRoute

/** Post-registration: keep the user as temporary auth state and head to the success screen. */
suspend fun AuthViewModel.onRegistered(registerPayload: SeldaroUser) {
    // Only temporary state is emitted here, unlike onPasswordSet.
    repository.emitTempAuthState(registerPayload)
    AppViewModel.navigationHandler?.navigate(AuthRoute.Success())
}
