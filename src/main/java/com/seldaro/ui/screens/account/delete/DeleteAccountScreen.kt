package com.seldaro.ui.screens.account.delete

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.feature.accountdeletion.AccountDeletionNetwork
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.network.rest.SeldaroClientConfig

/**
 * Sends an OTP to [mobile] (with [dialCode]). On success returns `Phase.OTP` carrying the
 * `otpId` the verify step needs; otherwise an `error`.
 */
internal suspend fun sendDeletionOtp(
    mobile: String,
    dialCode: String,
): DeletionStepOutcome {
    // getOrNull turns a transport failure into null, which falls through to the default message
    // below.
    val response = OtpNetwork.shared()
        .sendOtpAsync(SendOtpRequest(mobile = mobile, mobileCountryCode = dialCode, appId = SeldaroClientConfig.appId))
        .getOrNull()
    // A blank server message counts as absent, so the fallback text is shown instead.
    val errMessage = response?.message?.takeIf { it.isNotBlank() }
    return if (response?.status == "SUCCESS") {
        // A missing otpId becomes "", which verifyDeletionOtp rejects as an expired session before
        // calling the network.
        DeletionStepOutcome(nextPhase = Phase.OTP, otpId = response.payload?.otpId ?: "")
    } else {
        DeletionStepOutcome(error = errMessage ?: "Failed to send OTP. Please try again.")
    }
}

/**
 * Verifies the [otp] for [otpId] + [mobile]. On success persists the session via
 * `AuthHandler.shared().storeSession(...)` and returns `Phase.CONFIRM`; otherwise an `error`.
 */
internal suspend fun verifyDeletionOtp(
    otpId: String,
    otp: String,
    mobile: String,
    dialCode: String,
): DeletionStepOutcome {
    if (otpId.isEmpty()) {
        return DeletionStepOutcome(error = "Session expired — request a new OTP.")
    }
    val response = OtpNetwork.shared()
        .verifyOtpAsync(VerifyOtpRequest(otpId = otpId, otp = otp, mobile = mobile, mobileCountryCode = dialCode))
        .getOrNull()
    val seldaroUser = response?.payload
    val errMessage = response?.message?.takeIf { it.isNotBlank() }
    // A session is stored only when the OTP is verified, a non-empty token came back and a user
    // payload is present.
    return if (response?.verified == true && response.token?.isNotEmpty() == true && seldaroUser != null) {
        AuthHandler.shared().storeSession(
            user = seldaroUser,
            accessToken = response.token ?: "",
            refreshToken = response.refreshToken ?: "",
            expiresAt = response.expiresAt ?: "",
        )
        DeletionStepOutcome(nextPhase = Phase.CONFIRM)
    } else {
        DeletionStepOutcome(error = errMessage ?: "OTP verification failed. Please try again.")
    }
}

/**
 * Files the deletion request with the given [reason]. On success advances to `Phase.DONE`;
 * otherwise an `error`.
 */
internal suspend fun fileDeletionRequest(reason: String): DeletionStepOutcome {
    val result = AccountDeletionNetwork.shared().createAsync(reason = reason)
    val response = result.getOrNull()
    // A thrown exception's message takes precedence over the server's message.
    val errMessage = result.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
        ?: response?.message?.takeIf { it.isNotBlank() }
    // Only the exact status "SUCCESS" advances; any other status or a null response is an error.
    return if (response?.status == "SUCCESS") {
        DeletionStepOutcome(nextPhase = Phase.DONE)
    } else {
        DeletionStepOutcome(error = errMessage ?: "Could not file the deletion request. Please try again.")
    }
}
