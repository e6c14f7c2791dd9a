/*
 * Describes one ledger record as a serializable value, keeping amounts and balances as strings.
 */
package com.seldaro.core.feature.ledger.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields; only customerId may be null.
 */
@Serializable
data class LedgerEntry(
    val sourceType: String = "",
    val sourceId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val customerId: String? = null,
    val amount: String = "",
    val currency: String = "",
    val direction: String = "",
    val balanceBefore: String = "",
    val balanceAfter: String = "",
    val deviceId: String = "",
    val status: String = ""
) : BaseDataClass()
