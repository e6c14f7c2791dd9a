package com.seldaro.core.feature.wallet.model

import kotlinx.serialization.Serializable

/**
 * Represents the operational status of a wallet.
 */
@Serializable
enum class WalletStatus {
    /** Wallet is active and can be used for all operations. */
    ACTIVE,

    /** Wallet operations are temporarily suspended. */
    SUSPENDED,

    /** Wallet has been permanently closed. */
    CLOSED,

    /** Wallet is pending activation or verification. */
    PENDING
}
