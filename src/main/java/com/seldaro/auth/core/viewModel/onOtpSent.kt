package com.seldaro.auth.core.viewModel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.navigation.AuthRoute

/** Move on to the OTP-entry screen. */
suspend fun AuthViewModel.onOtpSent() {
    // If no navigation handler is set, this does nothing.
    AppViewModel.navigationHandler?.navigate(AuthRoute.VerifyOtp())
}
