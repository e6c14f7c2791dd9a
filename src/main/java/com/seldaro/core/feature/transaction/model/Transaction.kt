/*
 * Holds one transaction as a serializable value: its linked ids, type, amount, currency, status,
 * payment details and the balance before and after it, with every property given a default.
 */
package com.seldaro.core.feature.transaction.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization decoding treats each one as
 * optional, so input missing a key still yields an instance holding empty strings, zero numbers,
 * SALE and PENDING.
 */
@Serializable
data class Transaction(
    val transactionId: String = "",
    val walletId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val customerId: String = "",
    val orderId: String = "",

    val type: TransactionType = TransactionType.SALE,
    val amount: Long = 0L,

    val currencyId: String = "",
    val currencySymbol: String = "",
    val currencyCode: String = "",

    val description: String = "",
    val reference: String = "",

    val status: TransactionStatus = TransactionStatus.PENDING,

    val paymentMethod: String = "",
    val gatewayResponse: String = "",

    val balanceBefore: Long = 0L,
    val balanceAfter: Long = 0L,

    val isDeleted: Int = 0

) : BaseDataClass()
