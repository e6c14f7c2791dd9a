package com.seldaro.core.feature.otp.network

/**
 * Named purpose values sent in the purpose field of OTP requests.
 */
object OtpPurpose {
    /**
     * SendOtpEmailRequest defaults its purpose to LOGIN, so changing this string changes every
     * request that omits purpose.
     */
    const val LOGIN          = "LOGIN"
    const val PASSWORD_RESET = "PASSWORD_RESET"
    const val STEP_UP        = "STEP_UP"
}
