package com.seldaro.core.feature.wallet.network

// Blank messages are reported as absent.
internal val WalletOperationResponse.messageOrNull: String?
    get() = message.takeIf { it.isNotBlank() }
