/*
 * Holds one wallet's identifiers, owner, currency details, balance and status flags as an
 * immutable, serializable value.
 */
package com.seldaro.core.feature.wallet.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input missing any field, and
 * Wallet() builds an empty record with balance 0.
 */
@Serializable
data class Wallet(
    val userId: String = "",
    val businessId: String = "",
    val customerId: String = "",
    val walletId: String = "",
    val walletType: String = "",
    val walletNumber: String = "",
    val balance: Long = 0L,
    val currencyId: String = "",
    val currencySymbol: String = "",
    val currencyCode: String = "",

    val status: WalletStatus = WalletStatus.ACTIVE,
    val isDeleted: Int = 0,
    val isActive: Boolean = false,
) : BaseDataClass()
