package com.seldaro.core.feature.wallet.network

private const val TAG = "WalletNetwork"

/**
 * Status depends only on the success flag; no other field changes it.
 */
private fun WalletOperationResponse.envelopeStatus(): String =
    if (this.success) "SUCCESS" else "ERROR"
