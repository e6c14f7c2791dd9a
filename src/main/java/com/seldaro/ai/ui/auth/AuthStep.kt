package com.seldaro.ai.ui.auth

/**
 * Which step of the email/OTP sign-in the screen is on.
 */
internal enum class AuthStep { EnterEmail, EnterOtp }
