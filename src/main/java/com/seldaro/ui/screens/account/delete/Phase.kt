package com.seldaro.ui.screens.account.delete

/** Steps in the Delete Account flow: mobile → OTP → confirm → done. */
internal enum class Phase { MOBILE, OTP, CONFIRM, DONE }
