/*
 * Serializable wallet record with ids, a Long balance in its Currency, a type, an optional
 * description, an active flag and timestamp strings.
 */
package com.seldaro.core.feature.wallet.network

import com.seldaro.core.feature.currency.model.Currency
import kotlinx.serialization.Serializable

@Serializable
internal data class WalletData(
    val walletId: String,
    val userId: String,
    val balance: Long,
    val currency: Currency,
    val walletType: String,
    val description: String?,
    val isActive: Boolean,
    val createdAt: String,
    val updatedAt: String
)
