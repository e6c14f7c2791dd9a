/*
 * Serializable request body for creating a wallet; currency and currencySymbol default to empty
 * strings when not given.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateWalletRequest(
    val userId: String,
    val businessId: String,
    val customerId: String,
    val currency: String = "",
    val currencySymbol: String = "",
)
