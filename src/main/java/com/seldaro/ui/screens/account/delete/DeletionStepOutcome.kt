package com.seldaro.ui.screens.account.delete

/** Result of one network step — advance `nextPhase`, keep `otpId` (from send), or surface `error`. */
internal data class DeletionStepOutcome(
    val nextPhase: Phase? = null,
    val otpId: String? = null,
    val error: String? = null,
)
