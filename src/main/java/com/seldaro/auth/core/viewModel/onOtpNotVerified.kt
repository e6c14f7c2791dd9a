package com.seldaro.auth.core.viewModel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.navigation.AuthRoute

/** Handle a verified OTP whose login found no account: continue to registration. */
suspend fun AuthViewModel.onOtpNotVerified() {
    AppViewModel.navigationHandler?.navigate(AuthRoute.Register)
}
