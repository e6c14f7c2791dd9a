package com.seldaro.auth.core.viewModel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.navigation.AuthRoute

/** Handle a "verify OTP" result: users without a name go to registration, others to the success screen. */
suspend fun AuthViewModel.onOtpVerified(authPayload: SeldaroUser) {
    repository.emitTempAuthState(authPayload)
    // An empty name routes to registration. Temp state is already emitted for either route.
    if (authPayload.name.isEmpty())
        AppViewModel.navigationHandler?.navigate(AuthRoute.Register)
    else
        AppViewModel.navigationHandler?.navigate(AuthRoute.Success())
}
