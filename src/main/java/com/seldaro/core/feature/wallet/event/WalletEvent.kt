package com.seldaro.core.feature.wallet.event

/**
 * Suffix constants for all Wallet HTTP endpoints.
 */
object WalletEvent {

    /** Base path for all wallet endpoints. */
    const val api: String = "/api/wallet"

    // ── Request suffixes ──────────────────────────────────────────────────

    const val retrieve: String = "/retrieve"
    const val retrieveForBusiness: String = "/retrieve_for_business"
    const val create: String = "/create"
    const val update: String = "/update"
    const val delete: String = "/delete"
    const val transfer: String = "/transfer"
    /**
     * Hyphenated, unlike the underscore in retrieveForBusiness; keep each spelling exact.
     */
    const val addFunds: String = "/add-funds"
    const val withdrawFunds: String = "/withdraw-funds"
    const val balance: String = "/balance"
    const val history: String = "/history"
    const val statement: String = "/statement"
}
